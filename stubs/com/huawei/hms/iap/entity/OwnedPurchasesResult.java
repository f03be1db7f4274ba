// Stands in for Huawei IAP's OwnedPurchasesResult (not served): three parallel lists.
package com.huawei.hms.iap.entity;

import java.util.List;

/**
 * There is no continuation token here, unlike HMS: every matching purchase arrives in one result.
 */
public class OwnedPurchasesResult {
    private final List<String> inAppPurchaseDataList;
    private final List<String> itemList;
    private final List<String> inAppSignature;

    public OwnedPurchasesResult(List<String> inAppPurchaseDataList, List<String> itemList, List<String> inAppSignature) {
        this.inAppPurchaseDataList = inAppPurchaseDataList;
        this.itemList = itemList;
        this.inAppSignature = inAppSignature;
    }

    public List<String> getInAppPurchaseDataList() {
        return inAppPurchaseDataList;
    }

    public List<String> getItemList() {
        return itemList;
    }

    public List<String> getInAppSignature() {
        return inAppSignature;
    }
}
