package games.my.mrgs.billing;

/**
 * MRGSDefaultBilling forwards flush only when its wrapped billing implements this.
 */
interface BillingConnectionListener {
    void onBillingConnectionRequested();
}
