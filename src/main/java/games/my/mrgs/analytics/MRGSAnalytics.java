package games.my.mrgs.analytics;

import games.my.mrgs.analytics.internal.AnalyticsImpl;

/**
 * Entry point of the analytics module; the single implementation is created lazily in getInstance.
 */
public abstract class MRGSAnalytics {

    private static volatile MRGSAnalytics instance = null;

    public static MRGSAnalytics getInstance() {
        MRGSAnalytics localInstance;
        // Double-checked locking: the volatile field makes the fully built AnalyticsImpl visible
        // to other threads, and the lock allows only one to be created.
        if ((localInstance = instance) == null) {
            synchronized (MRGSAnalytics.class) {
                if ((localInstance = instance) == null) {
                    instance = localInstance = new AnalyticsImpl();
                }
            }
        }
        // Returning the local avoids a second volatile read.
        return localInstance;
    }

    /**
     * AppsFlyer API; returned even when AppsFlyer is disabled.
     */
    public abstract MRGSAppsFlyer getAppsFlyer();
}
