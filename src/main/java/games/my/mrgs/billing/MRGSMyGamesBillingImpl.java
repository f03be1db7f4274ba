/*
 * Gives the MyGames billing type a forwarding wrapper: each MRGSBilling call is sent to an inner
 * billing that can be swapped. Until setBilling runs, the inner billing is DefaultBilling, so
 * every call logs an uninitialized state and fails or returns empty values. Unlike
 * MRGSDefaultBilling, it forwards no lifecycle, connection or event callbacks.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import java.util.List;

final class MRGSMyGamesBillingImpl extends MRGSMyGamesBilling {
    /**
     * The field is typed as the general MRGSBilling so it can hold the DefaultBilling placeholder,
     * while setBilling accepts only MRGSMyGamesBilling replacements.
     */
    private MRGSBilling billing = new DefaultBilling();

    /**
     * No null check is made, and every forwarding method dereferences the field, so null makes
     * later calls throw.
     */
    public final void setBilling(MRGSMyGamesBilling billing) {
        this.billing = billing;
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void autoRestoreTransactions(boolean flag) {
        this.billing.autoRestoreTransactions(flag);
    }

    @Override // games.my.mrgs.billing.MRGSBilling
    public final void buyItem(String productId) {
        this.billing.buyItem(productId);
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
        // The delegate goes only to the current inner billing; it is not kept here and is not
        // handed on after setBilling.
        this.billing.setDelegate(delegate);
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
}
