/*
 * Provides a public billing facade that forwards every MRGSBilling call to a replaceable inner
 * billing. The inner billing starts as DefaultBilling, so calls made before setBilling only log
 * and report failures. Activity start and stop, connection requests and billing events reach the
 * inner billing only if it implements the matching interface; if it doesn't, they are dropped
 * without notice. hasActiveBilling tells a swapped-in real billing apart from the default
 * placeholder.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.internal.BillingEventListener;

import java.util.List;

public final class MRGSDefaultBilling extends MRGSBilling implements BillingConnectionListener, BillingCallback, BillingEventListener {

    /**
     * setBilling replaces this. The MRGSBilling calls below dereference it without a check, so it
     * has to stay non-null.
     */
    private MRGSBilling billing = new DefaultBilling();

    /**
     * No null check is made: passing null makes later forwarded calls throw, while
     * hasActiveBilling just returns false.
     */
    public final void setBilling(MRGSBilling billing) {
        this.billing = billing;
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void autoRestoreTransactions(boolean flag) {
        this.billing.autoRestoreTransactions(flag);
    }

    @Override // games.my.mrgs.billing.BillingCallback
    public final void onActivityStart() {
        MRGSBilling billing = this.billing;
        // The instanceof test means a DefaultBilling inner billing, which implements none of these
        // callbacks, ignores lifecycle events.
        if (billing instanceof BillingCallback) {
            ((BillingCallback) billing).onActivityStart();
        }
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void buyItem(String productId) {
        this.billing.buyItem(productId);
    }

    @Override // games.my.mrgs.billing.BillingCallback
    public final void onActivityStop() {
        MRGSBilling billing = this.billing;
        if (billing instanceof BillingCallback) {
            ((BillingCallback) billing).onActivityStop();
        }
    }

    /**
     * The cast is unchecked: the caller picks T, and a wrong choice throws ClassCastException
     * where the result is assigned, not here.
     */
    public final <T extends MRGSBilling> T getBilling() {
        return (T) this.billing;
    }

    final boolean hasActiveBilling() {
        MRGSBilling billing = this.billing;
        // Returns true only for a non-null billing that isn't the placeholder, so it returns false
        // both before setBilling and after setBilling(null).
        return (billing == null || (billing instanceof DefaultBilling)) ? false : true;
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final String getBillingName() {
        return this.billing.getBillingName();
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final List<MRGSBillingProduct> getLoadedProducts() {
        return this.billing.getLoadedProducts();
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final MRGSBillingProduct getProductInfo(String sku) {
        return this.billing.getProductInfo(sku);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final boolean isBillingAvailable(Context context) {
        return this.billing.isBillingAvailable(context);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void openSubscriptionManager(Activity activity) {
        this.billing.openSubscriptionManager(activity);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void redeemPromoCode(String promoCode) {
        this.billing.redeemPromoCode(promoCode);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        this.billing.requestProductsInfo(request);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void restoreTransaction() {
        this.billing.restoreTransaction();
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void setDelegate(MRGSBillingDelegate delegate) {
        // The delegate is stored only in the current inner billing; setBilling later does not
        // carry it over to the new one.
        this.billing.setDelegate(delegate);
    }

    @Override // games.my.mrgs.billing.BillingConnectionListener
    public final void onBillingConnectionRequested() {
        MRGSBilling billing = this.billing;
        if (billing instanceof BillingConnectionListener) {
            ((BillingConnectionListener) billing).onBillingConnectionRequested();
        }
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void buyItem(String productId, String developerPayload) {
        this.billing.buyItem(productId, developerPayload);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        this.billing.isBillingAvailable(context, callback);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        this.billing.buyItem(request);
    }

    /**
     * Billing events are passed to the inner billing only if it implements BillingEventListener;
     * if it doesn't, they are discarded.
     */
    @Override // games.my.mrgs.billing.internal.BillingEventListener
    public final void onEvent(String eventName, String productCode, MRGSMap extraParameters) {
        MRGSBilling billing = this.billing;
        if (billing instanceof BillingEventListener) {
            ((BillingEventListener) billing).onEvent(eventName, productCode, extraParameters);
        }
    }

    @Override // games.my.mrgs.billing.internal.BillingEventListener
    public final void onError(int errorCode, String errorMessage, String productCode, MRGSMap extraParameters) {
        MRGSBilling billing = this.billing;
        if (billing instanceof BillingEventListener) {
            ((BillingEventListener) billing).onError(errorCode, errorMessage, productCode, extraParameters);
        }
    }
}
