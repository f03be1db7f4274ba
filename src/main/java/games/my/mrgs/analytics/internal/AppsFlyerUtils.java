/*
 * Resolves the AppsFlyer settings for the analytics module. Parameters registered in code take
 * priority over the "AppsFlyer" section of the JSON configuration. When there are no parameters in
 * code, that section is turned into an MRGSAppsFlyerParams, or into null when the section is
 * missing or not enabled. The class also holds a small helper for recognising the subscription
 * purchase type.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Map;

import org.json.JSONObject;

final class AppsFlyerUtils {

    private static final String J_APPSFLYER = "AppsFlyer";
    private static final String J_ENABLE = "enable";
    private static final String J_APPSFLYER_APP_KEY = "app_key";
    private static final String J_APPSFLYER_INVITE_ONE_LINK = "appInviteOneLinkID";
    private static final String J_APPSFLYER_FORWARD_METRICS = "forwardMetrics";
    private static final String J_APPSFLYER_DONOT_FORWARD_PAYMENTS = "dontForwardReportedPayments";
    private static final String J_APPSFLYER_USE_DEVICE_ID_AS_USER_ID = "useDeviceIdAsUserId";
    private static final String J_APPSFLYER_USER_ID_WAIT_ENABLED = "userIdWaitEnabled";
    private static final String J_APPSFLYER_UNIFIED_DEEP_LINKING_ENABLED = "unifiedDeepLinkingEnabled";
    private static final String J_DEBUG = "debug";

    private static final String SUBSCRIPTION = "subs";

    /**
     * Uses the programmatic entry whenever its key is present, even if the mapped value is null.
     * Otherwise it falls back to the JSON section. A null result means AppsFlyer is not
     * configured.
     */
    public static MRGSAppsFlyerParams findParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modules,
                                                 Map<String, JSONObject> jsonObjects) {
        return modules.containsKey(MRGSAppsFlyerParams.class) ? (MRGSAppsFlyerParams) modules.get(MRGSAppsFlyerParams.class) : fromJson(jsonObjects.get(J_APPSFLYER));
    }

    private static MRGSAppsFlyerParams fromJson(JSONObject json) throws IllegalArgumentException {
        // A missing "enable" key counts as false, so the section has to opt in explicitly.
        if (json == null || !json.optBoolean(J_ENABLE, false)) {
            return null;
        }

        // A missing app_key gives "" from optString, which init() rejects, so an enabled section
        // without a key fails here instead of returning params.
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init(json.optString(J_APPSFLYER_APP_KEY));
        params.setAppInviteOneLink(json.optString(J_APPSFLYER_INVITE_ONE_LINK));
        params.setDebuggable(json.optBoolean(J_DEBUG, false));
        params.setForwardMetricsEnabled(json.optBoolean(J_APPSFLYER_FORWARD_METRICS, false));
        // The JSON flag is negated: dontForwardReportedPayments=true turns forwarding off, and
        // leaving the key out keeps forwarding on.
        params.setForwardPaymentsEnabled(!json.optBoolean(J_APPSFLYER_DONOT_FORWARD_PAYMENTS, false));
        params.setUseDeviceIdAsUserId(json.optBoolean(J_APPSFLYER_USE_DEVICE_ID_AS_USER_ID, false));
        params.setWaitForCustomerUserIdEnabled(json.optBoolean(J_APPSFLYER_USER_ID_WAIT_ENABLED, false));
        // Defaults to true when the key is absent, which matches the params class default.
        params.setUnifiedDeepLinkingEnabled(json.optBoolean(J_APPSFLYER_UNIFIED_DEEP_LINKING_ENABLED, true));
        return params;
    }

    /**
     * True only for the exact type "subs"; the comparison is case-sensitive and null gives
     * false.
     */
    public static boolean isSubscriptions(String type) {
        return SUBSCRIPTION.equals(type);
    }

    private AppsFlyerUtils() {
    }
}
