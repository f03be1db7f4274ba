/*
 * Records one metric in two ways. It queues a request in the transfer manager's sending buffer,
 * and it passes the same four numbers to MRGSAppsflyerMetricsDispatcher.
 */
package games.my.mrgs;

import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Counters sent to the server; the transfer manager sends them in batches.
 */
public final class MRGSMetrics {
    private MRGSMetrics() {
    }

    public static void addMetric(int metricId, int value, int level, int objectId) {
        // The action and its four values sit under the "GET" key, giving {"GET": {"action":
        // "addMetric", "metricId": ..., "value": ..., "level": ..., "objectId": ...}}.
        final MRGSMap get = new MRGSMap("action", "addMetric")
                .addObject("metricId", metricId)
                .addObject("value", value)
                .addObject("level", level)
                .addObject("objectId", objectId);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", get));
        MRGSAppsflyerMetricsDispatcher.dispatchMetric(metricId, value, level, objectId);
    }
}
