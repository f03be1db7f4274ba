package games.my.mrgs.billing;

/**
 * The billing module's activity start and stop, which MRGSDefaultBilling passes on to the current
 * billing; a billing (re)connects its store on one of them.
 */
interface BillingCallback {
    /**
     * Required. The stop and onSuccess2Log methods default to doing nothing.
     */
    void onActivityStart();

    default void onActivityStop() {
    }

    default void onSuccess2Log() {
    }
}
