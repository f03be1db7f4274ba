/*
 * Declares a package-private listener with two no-argument callbacks, onStart and onStop.
 */
package games.my.mrgs.billing;

interface BillingStateListener {
    void onStart();

    void onStop();
}
