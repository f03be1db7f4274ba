/*
 * Each static call fetches the mob tracking bridge from the MRGServiceImpl singleton when it is
 * made. It passes the billing data on unchanged, or logs a line and returns when no module
 * provides a bridge.
 */
package games.my.mrgs.internal;

import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

import java.util.List;

/**
 * Passes billing events to the module that implements MobTrackingBridge, if one was initialised.
 */
public final class MRGSMobTrackingDispatcher {

    private MRGSMobTrackingDispatcher() {
    }

    public static void dispatchPurchase(String purchaseInfo, String purchaseData, String signature) {
        // Casts the service singleton to MRGServiceImpl to reach its bridge getter.
        final MobTrackingBridge bridge = ((MRGServiceImpl) MRGService.getInstance()).getMobTrackingBridge();
        if (bridge == null) {
            MRGSLog.d("MRGSMobTrackingDispatcher: no mob tracking module, purchase not dispatched");
            return;
        }
        bridge.onPurchase(purchaseInfo, purchaseData, signature);
    }

    public static void dispatchPurchaseUpdated(int responseCode, List<Purchase> purchases) {
        final MobTrackingBridge bridge = ((MRGServiceImpl) MRGService.getInstance()).getMobTrackingBridge();
        if (bridge == null) {
            MRGSLog.d("MRGSMobTrackingDispatcher: no mob tracking module, purchases update not dispatched");
            return;
        }
        // The purchases list goes to the bridge as the same object that was received.
        bridge.onPurchasesUpdated(responseCode, purchases);
    }
}
