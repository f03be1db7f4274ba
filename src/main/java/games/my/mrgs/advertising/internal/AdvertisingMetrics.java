/*
 * Sends a tracker event named after the kind of campaign failure, always with the single parameter
 * "campaignId". Each package method only picks the event name and hands it to track.
 */
package games.my.mrgs.advertising.internal;

import games.my.mrgs.tracker.MRGSTracker;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports what went wrong with a campaign to the event tracker.
 */
final class AdvertisingMetrics {

    private AdvertisingMetrics() {
    }

    static void linkCheckingError(String campaignId) {
        track("mrgs_advertising_link_error", campaignId);
    }

    static void appWasClosed(String campaignId) {
        track("mrgs_advertising_app_closed", campaignId);
    }

    static void appCrashed(String campaignId) {
        track("mrgs_advertising_app_crashed", campaignId);
    }

    private static void track(String event, String campaignId) {
        final Map<String, Object> params = new HashMap<>();
        // A null campaignId is still put into the map, because HashMap allows null values.
        params.put("campaignId", campaignId);
        MRGSTracker.trackEvent(event, params);
    }
}
