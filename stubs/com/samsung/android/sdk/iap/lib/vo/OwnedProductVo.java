// Stands in for the Samsung IAP helper's OwnedProductVo (not served): a purchase still owned.
package com.samsung.android.sdk.iap.lib.vo;

public class OwnedProductVo {
    private final ProductVo product;
    private final String purchaseId;
    private final String paymentId;
    private final String passThroughParam;

    public OwnedProductVo(ProductVo product, String purchaseId, String paymentId, String passThroughParam) {
        this.product = product;
        this.purchaseId = purchaseId;
        this.paymentId = paymentId;
        this.passThroughParam = passThroughParam;
    }

    public String getType() {
        return product.getType();
    }

    public boolean getIsConsumable() {
        return product.getIsConsumable();
    }

    public String getItemId() {
        return product.getItemId();
    }

    public String getPurchaseId() {
        return purchaseId;
    }

    public String getPaymentId() {
        return paymentId;
    }

    public String getPassThroughParam() {
        return passThroughParam;
    }
}
