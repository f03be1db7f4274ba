package games.my.mrgs.internal;

import com.android.billingclient.api.Purchase;

import java.util.List;

/**
 * Implemented by a module that tracks purchases for mobile attribution; MRGSMobTrackingDispatcher
 * forwards the billing events to it.
 */
public interface MobTrackingBridge {
    void onPurchase(String purchaseInfo, String purchaseData, String signature);

    /**
     * Receives the billing result code and the Purchase list of one update.
     */
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
