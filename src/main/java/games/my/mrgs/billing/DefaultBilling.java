/*
 * Stands in for a real billing backend before one is set up: every operation logs that billing
 * wasn't initialized and does nothing else, or returns an empty or negative answer. The one piece
 * of state is the delegate kept by setDelegate. The purchase and promo-code calls use it to report
 * a failed purchase at once, and the product request uses it to report a products error, so a
 * caller waiting on the delegate still gets a reply.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.optional.Optional;

import java.util.Collections;
import java.util.List;

final class DefaultBilling extends MRGSBilling {

    /**
     * Starts empty rather than null, so the reporting paths below skip the callback until
     * setDelegate has run.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Builds a failure event with no product and error code 0, for example buyItem("gems") gives
     * productId "gems", a null purchase item and developerPayload "". It returns silently when no
     * delegate is set.
     */
    private void reportFailedPurchase(String productId, String developerPayload) {
        Optional<MRGSBillingDelegate> optional = this.delegate;
        if (optional == null || !optional.isPresent()) {
            return;
        }
        this.delegate.get().onReceiveFailedPurchase(new PurchaseEvent(productId, (MRGSBillingProduct) null, MRGSBillingError.createMrgsError(0, "billing wasn't initialized"), developerPayload));
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void autoRestoreTransactions(boolean flag) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void buyItem(String productId) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // An empty string, not null, is passed as the payload, so
        // PurchaseEvent.getDeveloperPayload returns "" either way.
        reportFailedPurchase(productId, "");
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final String getBillingName() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return "unknown";
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return Collections.emptyList();
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final MRGSBillingProduct getProductInfo(String sku) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // Callers must handle null here, since no product is ever loaded.
        return null;
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final boolean isBillingAvailable(Context context) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        return false;
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void openSubscriptionManager(Activity activity) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void redeemPromoCode(String promoCode) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // The promo code is placed in the productId slot of the failure event.
        reportFailedPurchase(promoCode, "");
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // The same guard as reportFailedPurchase; products errors go through
        // onReceiveProductsError, not the purchase callback.
        if (this.delegate != null && this.delegate.isPresent()) {
            this.delegate.get().onReceiveProductsError(new ProductsResponse(MRGSBillingError.createMrgsError(0, "billing wasn't initialized")));
        }
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void restoreTransaction() {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // This is the only method that changes state; a null delegate becomes an empty Optional,
        // which turns the failure reports off again.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // A null callback is ignored; otherwise it is answered at once, on the caller's thread,
        // with false.
        if (callback != null) {
            callback.onAvailable(false);
        }
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void buyItem(String productId, String developerPayload) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        reportFailedPurchase(productId, developerPayload);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        MRGSLog.d("billing wasn't initialized");
        // The request is dereferenced, so a null request throws instead of reporting a failure.
        reportFailedPurchase(request.getProductId(), "");
    }
}
