package com.my.mcsocial;

import com.google.android.gms.common.ConnectionResult;

/**
 * The connection to Google Play services failed; keeps the ConnectionResult.
 */
public class MCSGoogleConnectionException extends MCSocialException {
    private final ConnectionResult mResult;

    public MCSGoogleConnectionException(ConnectionResult result) {
        // The ConnectionResult's error code becomes this exception's code; the whole result stays
        // in mResult.
        super(result.getErrorCode(), "Google connection failed: " + result);
        mResult = result;
    }

    public ConnectionResult getConnectionResult() {
        return mResult;
    }
}
