/*
 * Callback set for the results of products requests, purchases and transaction restores.
 */
package games.my.mrgs.billing;

/**
 * Receives the results of {@link MRGSBilling} calls on the UI thread.
 */
public interface MRGSBillingDelegate {
    void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse response);

    void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    /**
     * A pending purchase is reported separately from success, failure and cancellation, each
     * through its own method.
     */
    void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result);

    void onTransactionsRestoreCompleted();
}
