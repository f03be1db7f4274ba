/*
 * Keeps the Application passed to initialize in a static field and uses it to log ad revenue to
 * AppsFlyer under the "af_ad_revenue" event. Any extra string params are copied in first, then the
 * network, placement, currency and revenue fields. Before initialize, or after it received null,
 * calls are only logged and dropped.
 */
package games.my.mrgs.analytics.internal;

import android.app.Application;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGSLog;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports ad impressions' revenue to AppsFlyer as "af_ad_revenue" events.
 */
final class AppsFlyerAdRevenueWrapper {
    private static final String EVENT_AD_REVENUE = "af_ad_revenue";

    private static Application application;

    static void initialize(Application app) {
        application = app;
    }

    static void logAdRevenue(String network, String placement, String currency, double revenue, Map<String, String> params) {
        if (application == null) {
            MRGSLog.d("MRGSAppsFlyer ad revenue is not initialized");
            return;
        }
        Map<String, Object> values = new HashMap<>();
        if (params != null) {
            values.putAll(params);
        }
        // Written after putAll, so these four standard keys replace any caller entry with the same
        // name.
        values.put(AFInAppEventParameterName.AD_REVENUE_NETWORK_NAME, network);
        values.put(AFInAppEventParameterName.AD_REVENUE_PLACEMENT_ID, placement);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.REVENUE, revenue);
        MRGSLog.d("MRGSAppsFlyer send event " + EVENT_AD_REVENUE + " " + values);
        // Sent without a result listener, so delivery success or failure is not reported.
        AppsFlyerLib.getInstance().logEvent(application, EVENT_AD_REVENUE, values);
    }

    private AppsFlyerAdRevenueWrapper() {
    }
}
