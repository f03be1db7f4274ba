package games.my.mrgs.billing;

/**
 * Connection callbacks MRGSDefaultBilling passes on to the current billing.
 */
interface BillingCallback {
    void onSuccess2();

    default void onFailure2() {
    }

    default void onSuccess2Log() {
    }
}
