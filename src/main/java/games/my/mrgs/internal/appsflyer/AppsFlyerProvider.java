package games.my.mrgs.internal.appsflyer;

import java.util.Map;

/**
 * Implemented by the module that holds AppsFlyer; the core forwards ids, metrics and ad revenue to it.
 */
public interface AppsFlyerProvider {
    String getAppsFlyerId();

    void setCustomerUserId(String userId);

    /**
     * Two forms of one metric event: a numeric id or a string code, with the same value, level and
     * object id.
     */
    void dispatchMetricEvent(int metricId, int value, int level, int objectId);

    void dispatchMetricEvent(String eventCode, int value, int level, int objectId);

    void logAdRevenue(String network, String placement, String currency, double revenue, Map<String, String> parameters);
}
