package games.my.mrgs.billing;

/**
 * MRGSDefaultBilling forwards the connection request only when its wrapped billing implements this.
 */
interface BillingConnectionListener {
    void onBillingConnectionRequested();
}
