/*
 * Implements MRGSAnalytics on top of one AppsFlyerImpl. init sets it up only when params are given
 * and records the result in isInitialized, which gates start and trackTotalSession. Purchase,
 * trial and subscription tracking skip that flag and call AppsFlyerImpl.logEvent directly, which
 * drops events itself while it has no params. Session milestones compare two stored totals, so
 * each threshold is reported once across launches.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AFInAppEventType;
import com.appsflyer.AppsFlyerLib;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Sends purchases, subscriptions, trials and cumulative session milestones to AppsFlyer.
 */
public final class AnalyticsImpl extends MRGSAnalytics {

    private static final String LAST_REPORTED_TOTAL_SESSION_TIME_KEY = "games.my.mrgs.analytics:last_reported_total_session_time";
    private static final String allSessionKey = "allSessionKey";
    /**
     * Thresholds in minutes, in ascending order; each is converted to seconds before it is
     * compared with the stored total.
     */
    private static final long[] SESSION_MILESTONES_MIN = {30, 60, 120, 180};

    private final AppsFlyerImpl appsFlyer = new AppsFlyerImpl();
    private boolean isInitialized = false;

    /**
     * Without params AppsFlyer is disabled and false is returned.
     */
    boolean init(Context context, MRGServiceParams serviceParams, MRGSAppsFlyerParams params) {
        // isInitialized stays false on this path, so later start and milestone calls do nothing.
        if (params == null) {
            MRGSLog.d("MRGSAnalytics AppsFlyer is disabled");
            return false;
        }
        // The application context is passed on, so the stored context never holds an activity.
        isInitialized = appsFlyer.init(context.getApplicationContext(), serviceParams, params);
        return isInitialized;
    }

    @Override
    public MRGSAppsFlyer getAppsFlyer() {
        return appsFlyer;
    }

    void start(Activity activity) {
        if (isInitialized) {
            AppsFlyerLib.getInstance().start(activity);
        }
    }

    /**
     * Sends each cumulative session milestone once, when the stored total first reaches it.
     */
    void trackTotalSession() {
        if (!isInitialized) {
            return;
        }
        // Both values are in seconds. This class only reads the total under allSessionKey and
        // never writes it.
        long total = MRGS.getUserDefaults(allSessionKey, 0L);
        long lastReported = MRGS.getUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, 0L);
        for (long minutes : SESSION_MILESTONES_MIN) {
            long threshold = TimeUnit.MINUTES.toSeconds(minutes);
            // Example: last reported 1500 s and total 7300 s fire the 30, 60 and 120 minute events
            // (1800, 3600 and 7200 s). The 180 minute one (10800 s) is not reached yet.
            if (total >= threshold && lastReported < threshold) {
                appsFlyer.logEvent("mrgs_cumulative_session_time_" + minutes + "min", new HashMap<>());
            }
        }
        // Saves the current total rather than the last milestone, so the next call fires only
        // thresholds crossed since this one.
        MRGS.setUserDefaults(LAST_REPORTED_TOTAL_SESSION_TIME_KEY, total);
    }

    void trackTrial(TrialEvent event) {
        appsFlyer.logEvent(AFInAppEventType.START_TRIAL, event.toEventValues());
    }

    void trackSubscription(SubscriptionEvent event) {
        appsFlyer.logEvent(AFInAppEventType.SUBSCRIBE, event.toEventValues());
    }

    void trackPurchase(String productId, String transactionId, String currency, int quantity, double price) {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT_ID, productId);
        values.put(AFInAppEventParameterName.ORDER_ID, transactionId);
        values.put(AFInAppEventParameterName.CURRENCY, currency);
        values.put(AFInAppEventParameterName.QUANTITY, quantity);
        // Revenue is unit price times quantity, for example price 2.0 and quantity 3 give 6.0.
        values.put(AFInAppEventParameterName.REVENUE, price * quantity);
        appsFlyer.logEvent(AFInAppEventType.PURCHASE, values);
    }
}
