/*
 * Switches an existing Google Play subscription to a new one in three stages. run moves to a
 * background thread, which queries the active "subs" purchases. The callback finds the purchase
 * that holds the old SKU, records the new product's developer payload, and then, once the billing
 * client is connected, launches a billing flow that replaces the old purchase token with time
 * proration. A failure at any stage is reported through the billing's purchase-error path; the
 * product reported is the old one for query failures and the new one for launch failures.
 */
package games.my.mrgs.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.List;

final class SubscriptionUpdater implements Runnable {
    final Activity activity;
    final GoogleBilling billing;

    final SkuDetailsProduct newProduct;

    final SkuDetailsProduct oldProduct;

    SubscriptionUpdater(GoogleBilling billing, SkuDetailsProduct oldProduct, SkuDetailsProduct newProduct, Activity activity) {
        this.billing = billing;
        this.oldProduct = oldProduct;
        this.newProduct = newProduct;
        this.activity = activity;
    }

    private void queryPurchases(SkuDetailsProduct oldProduct, SkuDetailsProduct newProduct, Activity activity) {
        // The callback gets the products and activity as parameters, not fields, though they are
        // the same values captured in the constructor.
        this.billing.billingClient.queryPurchasesAsync("subs", (billingResult, list) -> onPurchasesQueried(oldProduct, newProduct, activity, billingResult, list));
    }

    @Override // java.lang.Runnable
    public final void run() {
        // Only the query is started in the background; its callback and the later launch run on
        // whatever threads the billing client and runWhenConnected choose.
        MRGSThreadUtil.invokeInBackground(() -> queryPurchases(this.oldProduct, this.newProduct, this.activity));
    }

    private void onPurchasesQueried(SkuDetailsProduct oldProduct, SkuDetailsProduct newProduct, Activity activity, BillingResult billingResult, List<Purchase> list) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            this.billing.reportPurchaseError(MRGSBillingError.createLegacyGoogleError(billingResult.getResponseCode(), "queryPurchases with error: " + billingResult), oldProduct);
            return;
        }
        // Look up the active purchase of the subscription being replaced
        Optional<Purchase> find = MRGSCollections.find(list, oldProduct.sku, SubscriptionUpdater::containsSku);
        // Error code 3 is reported when no active subscription lists the old SKU, so no token
        // exists to replace.
        if (!find.isPresent()) {
            this.billing.reportPurchaseError(MRGSBillingError.createMrgsError(3, "queryPurchases cannot return purchase token for old subscription"), oldProduct);
            return;
        }
        Purchase purchase = find.get();
        // The payload is stored under the new SKU before launch, so the purchase result for the
        // new subscription can be matched to it later.
        this.billing.developerPayloads.putDeveloperPayload(newProduct.sku, newProduct.developerPayload);
        this.billing.runWhenConnected(() -> launchSubscriptionUpdate(purchase, newProduct, activity));
    }

    private static boolean containsSku(Purchase purchase, String sku) {
        return purchase.getSkus().contains(sku);
    }

    private void launchSubscriptionUpdate(Purchase purchase, SkuDetailsProduct newProduct, Activity activity) {
        // The old purchase token links the new subscription to the one it replaces, and
        // WITH_TIME_PRORATION sets how the change is billed.
        BillingFlowParams build = BillingFlowParams.newBuilder().setSkuDetails(newProduct.getSkuDetails()).setSubscriptionUpdateParams(BillingFlowParams.SubscriptionUpdateParams.newBuilder().setOldPurchaseToken(purchase.getPurchaseToken()).setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION).build()).build();
        BillingResult launchBillingFlow = this.billing.billingClient.launchBillingFlow(activity, build);
        // Only the launch result is checked here; the purchase outcome itself arrives through the
        // billing client's purchase listener.
        if (launchBillingFlow.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            this.billing.reportPurchaseError(MRGSBillingError.createLegacyGoogleError(launchBillingFlow.getResponseCode(), "launchBillingFlow with error: " + launchBillingFlow), newProduct);
        }
    }
}
