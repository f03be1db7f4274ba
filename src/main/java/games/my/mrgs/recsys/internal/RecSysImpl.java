/*
 * Forwards recommendation events to the tracker under the name mrgs_recsys_event, which Tracker
 * maps to its recsys endpoint.
 */
package games.my.mrgs.recsys.internal;

import games.my.mrgs.recsys.MRGSRecSysEvent;
import games.my.mrgs.recsys.MRGSRecommendations;
import games.my.mrgs.tracker.MRGSTracker;

public final class RecSysImpl extends MRGSRecommendations
{
    @Override public void trackEvent(MRGSRecSysEvent event)
    {
        MRGSTracker.trackEvent("mrgs_recsys_event", event.getEventParams());
    }
}
