// Stands in for the Samsung IAP helper's HelperUtil (not served): 0 when the Galaxy Store app is
// installed, 1 when it is not.
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;
import android.content.pm.PackageManager;

public final class HelperUtil {
    static final String STORE_PACKAGE = "com.sec.android.app.samsungapps";

    public static int checkAppsPackage(Context context) {
        try {
            context.getPackageManager().getPackageInfo(STORE_PACKAGE, 0);
            return 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        }
    }
}
