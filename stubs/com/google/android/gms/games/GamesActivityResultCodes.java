// Stands in for the Google Play Games activity result codes (not served): the one the project reads.
package com.google.android.gms.games;

import android.app.Activity;

public final class GamesActivityResultCodes {
    /** The player signed out inside a Games screen; the client must connect again. */
    public static final int RESULT_RECONNECT_REQUIRED = Activity.RESULT_FIRST_USER + 1;

    private GamesActivityResultCodes() {
    }
}
