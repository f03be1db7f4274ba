// Stands in for the Google Play Games status codes (not served): the one the project reads.
package com.google.android.gms.games;

public final class GamesStatusCodes {
    /** The change is kept on the device and sent when the network is back. */
    public static final int STATUS_NETWORK_ERROR_OPERATION_DEFERRED = 5;

    private GamesStatusCodes() {
    }
}
