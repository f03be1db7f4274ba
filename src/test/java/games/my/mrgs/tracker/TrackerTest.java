/*
 * Checks that custom events, user profiles and ad revenue are each sent in batches to their own
 * tracker endpoint. After the config request and a user id are in place, the test tracks two
 * level_up events, one profile and one ad revenue record. lastBatch then flushes until each
 * endpoint has a request and returns the newest one. Fields are then checked on each.
 */
package games.my.mrgs.tracker;

import android.app.Application;

import games.my.mrgs.MRGSUsers;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TrackerTest {

    @Test
    public void eventsProfilesAndAdRevenueAreBatchedToTheirEndpoints() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        // Tracking starts only after the server has received the config request.
        TestServer.waitFor(() -> !server.received("config").isEmpty());
        MRGSUsers.getInstance().setUserId("player-1");
        Map<String, Object> params = new HashMap<>();
        params.put("level", 3);

        Tracker tracker = Tracker.getInstance();
        // The same event and params are tracked twice; only the first entry's eventName is
        // checked.
        MRGSTracker.trackEvent("level_up", params);
        MRGSTracker.trackEvent("level_up", params);
        // The profile's own field "nick" is expected to appear in the sent event next to the
        // userId set above.
        tracker.trackUserProfile(new MRGSTrackerUserProfile(Collections.singletonMap("nick", "Bob")));
        // Only the ad unit, the revenue and the presence of deviceId are checked on the sent
        // record.
        tracker.trackAdRevenue("admob", "ironsource", "USD", 0.25, Collections.singletonMap("ad_unit", "banner"));

        JSONObject custom = lastBatch(server, "events/event/custom/");
        assertEquals("level_up", custom.getJSONArray("events").getJSONObject(0).getString("eventName"));
        assertEquals(TestServer.APP_ID, custom.getString("appId"));
        JSONObject profile = lastBatch(server, "events/event/custom/profile/").getJSONArray("events").getJSONObject(0);
        assertEquals("player-1", profile.getString("userId"));
        assertEquals("Bob", profile.getString("nick"));
        JSONObject revenue = lastBatch(server, "events/event/adRevenue/").getJSONArray("events").getJSONObject(0);
        assertEquals("banner", revenue.getString("adUnit"));
        assertEquals(0.25, revenue.getDouble("eventRevenue"), 0.0);
        assertTrue(revenue.has("deviceId"));
    }

    /**
     * Returns the whole body of the newest request recorded for path, parsed with json(null).
     */
    private static JSONObject lastBatch(MRGSServerStandIn server, String path) throws Exception {
        // events are enriched in the background before they are queued: flush until the batch arrives
        TestServer.waitFor(() -> {
            Tracker.getInstance().flush();
            return !server.received(path).isEmpty();
        });
        // Index size-1 picks the last recorded request, which is the newest batch.
        return server.received(path).get(server.received(path).size() - 1).json(null);
    }
}
