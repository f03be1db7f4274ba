/*
 * Holds the product ids and the application id for one product load. It can only be created
 * through a builder that checks both before building.
 */
package games.my.mrgs.billing.internal;

import java.util.ArrayList;
import java.util.List;

public final class ProductsRequest {

    private final List<String> productIds;
    private final String       appId;


    public static Builder newBuilder() {
        return new Builder();
    }

    public final String getAppId() {
        return appId;
    }

    /**
     * Returns the same list the builder copied, not a further copy, so any change to it shows up
     * in this request.
     */
    public final List<String> getProductIds() {
        return productIds;
    }

    private ProductsRequest(ArrayList productIds, String appId) {
        this.productIds = productIds;
        this.appId = appId;
    }

    public static final class Builder {

        private ArrayList        productIds;
        private String           appId;

        public final Builder setProductIds(List<String> productIds) {
            // Copies the caller's list, so later changes to that list do not reach the request.
            // Passing null throws NullPointerException here.
            this.productIds = new ArrayList<>(productIds);
            return this;
        }

        private Builder() {
        }

        public final Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * An empty id list passes. Only a list that was never set, or a null or empty app id, is
         * rejected.
         */
        public final ProductsRequest build() {
            if (this.productIds == null) {
                throw new IllegalArgumentException("Sku cannot be null");
            }
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }

            return new ProductsRequest(productIds, appId);
        }

    }

}
