// Stands in for Huawei IAP's entry point (not served): one in-memory store client per process.
package com.huawei.hms.iap;

import android.content.Context;

public final class Iap {
    private static IapClient client;

    public static synchronized IapClient getIapClient(Context context) {
        if (client == null) {
            client = new IapClient();
        }
        return client;
    }
}
