package games.my.mrgs.tracker;

import java.util.Map;

/**
 * Public entry to the event tracker.
 */
public final class MRGSTracker {

    private MRGSTracker() {
    }

    /**
     * Passed straight to the tracker; no checks here.
     */
    public static void trackEvent(String eventName, Map<String, Object> params) {
        Tracker.getInstance().trackEvent(eventName, params);
    }
}
