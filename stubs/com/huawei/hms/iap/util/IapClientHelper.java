// Stands in for Huawei IAP's IapClientHelper (not served): reads the store screen's answer code.
package com.huawei.hms.iap.util;

import android.content.Intent;

public final class IapClientHelper {
    public static int parseRespCodeFromIntent(Intent data) {
        return data == null ? -1 : data.getIntExtra("returnCode", -1);
    }
}
