/*
 * Each static call fetches the AppsFlyer provider from the MRGServiceImpl singleton at the moment
 * of the call and forwards the arguments unchanged. When no provider exists, the call is dropped;
 * ad revenue logs a line when that happens, metrics do not.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;

import java.util.Map;

/**
 * Passes metrics and ad revenue to the module that holds AppsFlyer, if one was initialised.
 */
public final class MRGSAppsflyerMetricsDispatcher {

    private MRGSAppsflyerMetricsDispatcher() {
    }

    public static void dispatchMetric(int metricId, int value, int level, int objectId) {
        // Casts the service singleton to MRGServiceImpl to reach its provider getter.
        final AppsFlyerProvider provider = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
        if (provider != null) {
            provider.dispatchMetricEvent(metricId, value, level, objectId);
        }
    }

    public static void dispatchAdRevenue(String monetizationNetwork, String mediationNetwork, String currency,
                                         double revenue, Map<String, String> parameters) {
        final AppsFlyerProvider provider = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerProvider();
        if (provider == null) {
            MRGSLog.d("MRGSAppsflyerMetricsDispatcher: no AppsFlyer module, ad revenue not dispatched");
            return;
        }
        provider.logAdRevenue(monetizationNetwork, mediationNetwork, currency, revenue, parameters);
    }
}
