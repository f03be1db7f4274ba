// Stands in for Huawei IAP's PurchaseResultInfo (not served).
package com.huawei.hms.iap.entity;

public class PurchaseResultInfo {
    private String inAppPurchaseData;
    private String inAppDataSignature;
    private String errMsg;

    public void setInAppPurchaseData(String inAppPurchaseData) {
        this.inAppPurchaseData = inAppPurchaseData;
    }

    public String getInAppPurchaseData() {
        return inAppPurchaseData;
    }

    public void setInAppDataSignature(String inAppDataSignature) {
        this.inAppDataSignature = inAppDataSignature;
    }

    public String getInAppDataSignature() {
        return inAppDataSignature;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getErrMsg() {
        return errMsg;
    }
}
