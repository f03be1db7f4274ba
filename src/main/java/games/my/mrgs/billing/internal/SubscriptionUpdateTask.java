/*
 * Replaces a user's existing Google Play subscription with the product named in a purchase order.
 * run hands the work to a background thread, which queries owned subscriptions. The callback looks
 * for the purchase holding the task product's SKU and, if one is found, switches to the UI thread
 * to launch a billing flow that carries the old purchase token. A query error, a missing old
 * purchase or a failed launch each end in controller.onPurchaseFailed with the task product. A
 * successful launch stores the order's developer payload and records the order as the controller's
 * pending request.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class SubscriptionUpdateTask implements Runnable {

    /**
     * All four fields are set once by the constructor; product identifies the subscription
     * currently owned, while the order carries the product to switch to.
     */
    @NonNull
    final BillingController controller;
    @NonNull
    final BillingProduct product;
    @NonNull
    final PurchaseContext order;
    @NonNull
    final Activity activity;

    SubscriptionUpdateTask(@NonNull BillingController controller,
                           @NonNull BillingProduct product,
                           @NonNull PurchaseContext order,
                           @NonNull Activity activity) {
        this.controller = controller;
        this.product = product;
        this.order = order;
        this.activity = activity;
    }

    /**
     * Queries only subscription purchases, so the old purchase is searched among owned
     * subscriptions alone; the answer arrives asynchronously in onPurchasesQueried.
     */
    private void queryExistingSubscription(@NonNull final BillingProduct product, @NonNull final PurchaseContext order,
                                           @NonNull final Activity activity) {
        final QueryPurchasesParams queryPurchasesParams = QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.SkuType.SUBS)
                .build();
        controller.billingClient.queryPurchasesAsync(queryPurchasesParams, (billingResult, list) -> onPurchasesQueried(product, order, activity, billingResult, list));
    }

    @Override
    public final void run() {
        final BillingProduct product = this.product;
        final PurchaseContext order = this.order;
        final Activity activity = this.activity;
        // The query is started off the calling thread; the captured locals hold the same values as
        // the fields.
        MRGSThreadUtil.invokeInBackground(() -> queryExistingSubscription(product, order, activity));
    }

    private void onPurchasesQueried(@NonNull final BillingProduct product, @NonNull final PurchaseContext order,
                                    @NonNull final Activity activity, @NonNull BillingResult result,
                                    @NonNull List<Purchase> purchases) {
        // Any response code other than OK stops the task and reports a Google error carrying that
        // code and the result text.
        if (result.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            final MRGSBillingError billingError = MRGSBillingError.createGoogleError(result.getResponseCode(), "queryPurchases with error: " + result);
            controller.onPurchaseFailed(billingError, product, null);
            return;
        }
        // Looks for an owned purchase whose product list contains the task product's SKU, because
        // its purchase token is needed to replace it.
        final Optional<Purchase> found = MRGSCollections.find(purchases, product.getSku(), SubscriptionUpdateTask::containsSku);
        if (!found.isPresent()) {
            // No matching purchase means there is no old token to replace, so the task fails with
            // MRGS error code 3.
            final MRGSBillingError billingError = MRGSBillingError.createMrgsError(3, "queryPurchases cannot return purchase token for old subscription");
            controller.onPurchaseFailed(billingError, product, null);
            return;
        }
        final BillingProduct newProduct = (BillingProduct) order.getProduct();
        final Purchase oldSubscription = found.get();
        // The product to buy comes from the order, not from the task's product field, and the
        // billing flow is launched on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> launchSubscriptionUpdate(newProduct, oldSubscription, activity, order, result, product));
    }

    /**
     * Argument order (purchase, sku) matches the predicate that MRGSCollections.find is called
     * with.
     */
    private static boolean containsSku(@NonNull Purchase purchase, @NonNull final String sku) {
        return purchase.getProducts().contains(sku);
    }

    private void launchSubscriptionUpdate(@NonNull final BillingProduct product, @NonNull final Purchase oldSubscription,
                                          @NonNull final Activity activity, @NonNull PurchaseContext order,
                                          @NonNull final BillingResult result, @NonNull BillingProduct requestedProduct) {
        // The billing flow is built from the new product's original Play product details and its
        // offer token.
        final BillingFlowParams.ProductDetailsParams productDetailsParams = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product.getOriginalProduct())
                .setOfferToken(product.getOfferToken())
                .build();
        // The old purchase token tells Play which subscription to replace, and time proration is
        // the replacement mode used.
        final BillingFlowParams.SubscriptionUpdateParams subscriptionUpdateParams = BillingFlowParams.SubscriptionUpdateParams.newBuilder()
                .setOldPurchaseToken(oldSubscription.getPurchaseToken())
                .setSubscriptionReplacementMode(BillingFlowParams.SubscriptionUpdateParams.ReplacementMode.WITH_TIME_PRORATION)
                .build();
        final BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(Collections.singletonList(productDetailsParams))
                .setSubscriptionUpdateParams(subscriptionUpdateParams)
                .build();
        // An OK result only means the purchase screen was shown; the outcome of the purchase
        // itself is not handled here.
        final BillingResult launchResult = controller.billingClient.launchBillingFlow(activity, billingFlowParams);
        if (launchResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // The payload is saved under the new SKU before the purchase completes, so it can be
            // looked up when the result arrives.
            controller.purchaseIds.putDeveloperPayload(product.getSku(), order.getDeveloperPayload());
            // Recording the order as pending is the only state this task leaves on the controller
            // after a successful launch.
            controller.pendingRequest = order;
            return;
        }
        final MRGSBillingError billingError = MRGSBillingError.createGoogleError(launchResult.getResponseCode(), "launchBillingFlow with error: " + launchResult);
        // The failure is reported against the task's own product, not the new product taken from
        // the order.
        controller.onPurchaseFailed(billingError, requestedProduct, null);
    }
}
