// Stands in for the Samsung IAP helper's HelperDefine (not served): the helper's operation modes.
package com.samsung.android.sdk.iap.lib.helper;

public final class HelperDefine {
    public enum OperationMode {
        OPERATION_MODE_PRODUCTION, OPERATION_MODE_TEST, OPERATION_MODE_TEST_FAILURE
    }
}
