// Stands in for the Samsung IAP helper's ConsumeVo (not served): one consumed purchase.
package com.samsung.android.sdk.iap.lib.vo;

public class ConsumeVo {
    private final String purchaseId;
    private final String statusString;

    public ConsumeVo(String purchaseId, String statusString) {
        this.purchaseId = purchaseId;
        this.statusString = statusString;
    }

    public String dump() {
        return "purchaseId: " + purchaseId + ", status: " + statusString;
    }
}
