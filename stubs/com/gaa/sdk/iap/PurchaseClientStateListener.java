// Stands in for ONE store IAP's PurchaseClientStateListener (not served).
package com.gaa.sdk.iap;

public interface PurchaseClientStateListener {
    void onSetupFinished(IapResult result);

    void onServiceDisconnected();
}
