// Stands in for the Google Play Games v2 PlayGamesSdk (not served). It needs the game's id in the
// manifest meta-data com.google.android.gms.games.APP_ID, as the service does.
package com.google.android.gms.games;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

public final class PlayGamesSdk {
    static final String APP_ID = "com.google.android.gms.games.APP_ID";
    private static volatile boolean initialized;

    private PlayGamesSdk() {
    }

    public static void initialize(Context context) {
        Object appId = null;
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            appId = info.metaData != null ? info.metaData.get(APP_ID) : null;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        if (appId == null || appId.toString().isEmpty()) {
            throw new IllegalStateException("A meta-data " + APP_ID + " is required in the manifest.");
        }
        initialized = true;
    }

    static void checkInitialized() {
        if (!initialized) {
            throw new IllegalStateException("PlayGamesSdk.initialize(context) was not called.");
        }
    }
}
