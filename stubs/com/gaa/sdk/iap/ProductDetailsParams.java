// Stands in for ONE store IAP's ProductDetailsParams (not served); type "all" matches every type.
package com.gaa.sdk.iap;

import java.util.List;

public class ProductDetailsParams {
    List<String> productIdList;
    String productType;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final ProductDetailsParams params = new ProductDetailsParams();

        public Builder setProductIdList(List<String> productIdList) {
            params.productIdList = productIdList;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public ProductDetailsParams build() {
            return params;
        }
    }
}
