/*
 * Translates the SDK's Samsung operation mode enum into the matching HelperDefine operation mode,
 * one to one for the three known values.
 */
package games.my.mrgs.billing.internal;

import com.samsung.android.sdk.iap.lib.helper.HelperDefine;

import games.my.mrgs.billing.MRGSSamsungBillingParams;

public final class OperationModeMapper {

    /**
     * A null mode throws NullPointerException from the switch. Any enum value that is not listed
     * falls to the default and throws IllegalArgumentException naming that value.
     */
    public static HelperDefine.OperationMode toHelperMode(MRGSSamsungBillingParams.OperationMode operationMode) {
        switch (operationMode) {
        case TEST_FAILURE:
            return HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE;
        case PRODUCTION:
            return HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
        case TEST:
            return HelperDefine.OperationMode.OPERATION_MODE_TEST;
        default:
            throw new IllegalArgumentException("Unknown operation mode: " + operationMode.name());
        }
    }

}
