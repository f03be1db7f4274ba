// Stands in for ONE store IAP's AcknowledgeParams (not served).
package com.gaa.sdk.iap;

public class AcknowledgeParams {
    PurchaseData purchaseData;

    public static Builder newBuilder() {
        return new Builder();
    }

    public static final class Builder {
        private final AcknowledgeParams params = new AcknowledgeParams();

        public Builder setPurchaseData(PurchaseData purchaseData) {
            params.purchaseData = purchaseData;
            return this;
        }

        public AcknowledgeParams build() {
            return params;
        }
    }
}
