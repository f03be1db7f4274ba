// Stands in for ONE store IAP's PurchasesUpdatedListener (not served).
package com.gaa.sdk.iap;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(IapResult result, List<PurchaseData> purchases);
}
