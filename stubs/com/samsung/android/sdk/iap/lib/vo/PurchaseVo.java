// Stands in for the Samsung IAP helper's PurchaseVo (not served): a paid purchase.
package com.samsung.android.sdk.iap.lib.vo;

public class PurchaseVo {
    private final String purchaseId;
    private final String paymentId;

    public PurchaseVo(String purchaseId, String paymentId) {
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    /** The stand-in store has no receipt check address of its own. */
    public String getVerifyUrl() {
        return null;
    }
}
