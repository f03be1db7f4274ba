// Stands in for ONE store IAP's PurchaseFlowParams (not served).
package com.gaa.sdk.iap;

public class PurchaseFlowParams {
    String productId;
    String productType;
    int quantity = 1;
    String developerPayload;
    String gameUserId;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final PurchaseFlowParams params = new PurchaseFlowParams();

        public Builder setProductId(String productId) {
            params.productId = productId;
            return this;
        }

        public Builder setProductType(String productType) {
            params.productType = productType;
            return this;
        }

        public Builder setQuantity(int quantity) {
            params.quantity = quantity;
            return this;
        }

        public Builder setDeveloperPayload(String developerPayload) {
            params.developerPayload = developerPayload;
            return this;
        }

        public Builder setGameUserId(String gameUserId) {
            params.gameUserId = gameUserId;
            return this;
        }

        public PurchaseFlowParams build() {
            return params;
        }
    }
}
