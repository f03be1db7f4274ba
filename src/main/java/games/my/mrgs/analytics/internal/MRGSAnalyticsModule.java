/*
 * Analytics module hooked into the service lifecycle, and the provider that other parts of the
 * service use to reach AppsFlyer. init() resolves the AppsFlyer settings, initialises the
 * analytics singleton and ad-revenue reporting, and registers transfer-manager delegates for
 * payment receipts and online events, but only when initialisation succeeded. Later calls for
 * AppsFlyer ids, metrics and ad revenue all go through the MRGSAnalytics singleton's AppsFlyer
 * object. Metric forwarding is checked on every call instead of being cached.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

final class MRGSAnalyticsModule extends MRGSLifecycleModule implements AppsFlyerProvider {

    @Override
    public boolean init(MRGService service,
                        MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> modules,
                        Map<String, JSONObject> json)
    {

        // The diagnostic records the resolved params, which may be null, and whether
        // initialisation succeeded, for integration checking.
        final AnalyticsDiagnostic diagnostic = MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class);

        final MRGSAppsFlyerParams afParams = AppsFlyerUtils.findParams(modules, json);
        diagnostic.setParams(afParams);

        // android app stuff
        MRGServiceImpl impl = (MRGServiceImpl) service;
        // The service must be an MRGServiceImpl. Its context is later cast to Application, so it
        // has to be the application context.
        Context context = impl.getContext();

        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        // The result decides every registration below. When it is false, no delegates are
        // registered and the module reports failure.
        boolean ok = analytics.init(context, serviceParams, afParams);

        // Ad revenue reporting via AppsFlyer
        AppsFlyerAdRevenueWrapper.initialize((Application) context);

        // diagnostic
        diagnostic.setEnabled(ok);
        AppsFlyerImpl afImpl = (AppsFlyerImpl) analytics.getAppsFlyer();

        // payments forwarding
        if (ok && afImpl.isForwardPaymentsEnabled()) {
            diagnostic.forwardPaymentsEnabled();

            // Two handlers are registered under the transfer-manager names "BankCheckReceipt" and
            // "payments_android_add". They exist only when forwarding payments was enabled at init
            // time.
            BillingCheckHandler receiptHandler = new BillingCheckHandler();
            impl.registerTransferManagerDelegate("BankCheckReceipt", receiptHandler);
            PaymentCheckHandler checkHandler = new PaymentCheckHandler();
            impl.registerTransferManagerDelegate("payments_android_add", checkHandler);
        }

        // metrics forwarding
        if (ok && isForwardMetricsEnabled()) {
            diagnostic.forwardMetricsEnabled();
        }

        if (ok) {
            // Each "online" event from the transfer manager triggers another total-session
            // tracking call, the same call onStart makes.
            OnlineActionListener onlineActionListener = new OnlineActionListener() {
                @Override
                public void onOnline() {
                    ((AnalyticsImpl) MRGSAnalytics.getInstance()).trackTotalSession();
                }
            };
            impl.registerTransferManagerDelegate("online", onlineActionListener);
        }

        return ok;
    }

    @Override
    public String getName() {
        return MRGSModules.ANALYTICS.moduleName;
    }

    @Override
    public String getVersion() {
        // Combined by getVersionString into "6.12.0:11392".
        return "6.12.0";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(Activity activity) {
        AnalyticsImpl impl = (AnalyticsImpl) MRGSAnalytics.getInstance();
        impl.start(activity);
    }

    @Override
    public void onStart(Activity activity) {
        AnalyticsImpl impl = (AnalyticsImpl) MRGSAnalytics.getInstance();
        impl.trackTotalSession();
    }

    @Override
    public String getAppsFlyerId() {
        AnalyticsImpl impl = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl af = (AppsFlyerImpl) impl.getAppsFlyer();
        return af.getAppsFlyerId();
    }

    @Override
    public void setCustomerUserId(String userId) {
        AnalyticsImpl impl = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl af = (AppsFlyerImpl) impl.getAppsFlyer();
        af.setCustomerUserId(userId);
    }

    @Override
    public void dispatchMetricEvent(int metricId, int value, int level, int objectId) {
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled" + " couldn't send metric with id: " + metricId);
            return;
        }

        MRGSMap metricParams = new MRGSMap();
        metricParams.put("metricId", metricId);
        metricParams.put("value", value);
        metricParams.put("level", level);
        metricParams.put("objectId", objectId);
        processMetricAction(metricParams);
    }

    @Override
    public void dispatchMetricEvent(String eventCode, int value, int level, int objectId) {
        if (!isForwardMetricsEnabled()) {
            MRGSLog.d("Forward Metrics is disabled" + " couldn't send metric with metric code: " + eventCode);
            return;
        }

        MRGSMap metricParams = new MRGSMap();
        metricParams.put("metricCode", eventCode);
        metricParams.put("value", value);
        metricParams.put("level", level);
        metricParams.put("objectId", objectId);
        processMetricAction(metricParams);
    }

    private boolean isForwardMetricsEnabled() {
        AnalyticsImpl impl = (AnalyticsImpl) MRGSAnalytics.getInstance();
        AppsFlyerImpl af = (AppsFlyerImpl) impl.getAppsFlyer();
        return af.isForwardMetricsEnabled();
    }

    @Override
    public void logAdRevenue(String network,
                             String placement,
                             String currency,
                             double revenue,
                             Map<String, String> parameters) {

        // Revenue is logged only when a remote config has already been received and it enables
        // AppsFlyer ad-revenue reporting. Otherwise the call is dropped without any log message.
        MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        if (config != null && config.isAfAdRevenueReportingEnabled()) {
            AppsFlyerAdRevenueWrapper.logAdRevenue(network, placement, currency, revenue, parameters);
        }
    }

    /**
     * Turns the metric map into an AppsFlyer event. A negative metricId is dropped silently. With
     * no metricId, metricCode is used, and if both are missing the event is logged as unsendable
     * and dropped. For example, metricId 42 with value 5, level 3 and objectId 7 sends event "42"
     * with value "5", level "3", af_level "3" and objectId "7".
     */
    private void processMetricAction(MRGSMap data) {
        MRGSAnalytics analytics = MRGSAnalytics.getInstance();

        Integer metricId = (Integer) data.get("metricId");
        if (metricId != null && metricId < 0) {
            return;
        }

        String eventName = metricId != null ? String.valueOf(metricId) : null;
        if (eventName == null) {
            eventName = (String) data.get("metricCode");
        }

        if (eventName == null) {
            MRGSLog.vp("MRGSAnalytics cannot send addMetric, cause eventName is null");
            return;
        }

        Map<String, String> params = new HashMap<>(4);
        // Values are turned into strings with String.valueOf, so a missing entry is sent as "null"
        // instead of being left out. The level is sent twice, under both "level" and "af_level".
        params.put("value", String.valueOf(data.get("value")));
        params.put("level", String.valueOf(data.get("level")));
        params.put("af_level", String.valueOf(data.get("level")));
        params.put("objectId", String.valueOf(data.get("objectId")));

        analytics.getAppsFlyer().sendEvent(eventName, params);
    }
}
