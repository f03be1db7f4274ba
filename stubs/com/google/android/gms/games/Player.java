// Stands in for the Google Play Games player (not served): the members the project calls.
package com.google.android.gms.games;

import android.net.Uri;

public interface Player {
    String getPlayerId();

    String getDisplayName();

    Uri getIconImageUri();

    Uri getHiResImageUri();
}
