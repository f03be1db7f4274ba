/*
 * Checks that events tracked through MRGSRecommendations are sent in batches to the recsys
 * endpoint. Each of the five event types is tracked once after the SDK has asked for its config.
 * The tracker is flushed on each poll until five events have been collected from all batches. The
 * joined text is then searched for one JSON fragment per tracked field.
 */
package games.my.mrgs.recsys;

import android.app.Application;

import games.my.mrgs.tracker.Tracker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecSysTest {

    /** The events of every batch the recsys endpoint received. */
    static List<String> sentEvents(MRGSServerStandIn server) {
        List<String> events = new ArrayList<>();
        for (MRGSServerStandIn.Request batch : server.received("events/event/recsys/ingame/")) {
            try {
                JSONArray array = batch.json(null).getJSONArray("events");
                for (int i = 0; i < array.length(); i++) {
                    events.add(array.getString(i));
                }
            } catch (Exception e) {
                // A parse failure becomes an AssertionError, so callers such as the waitFor
                // condition need not handle a checked exception.
                throw new AssertionError(e);
            }
        }
        return events;
    }

    @Test
    public void eachRecSysEventIsSentToTheRecSysEndpoint() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        // Tracking starts only after the server has received the config request.
        TestServer.waitFor(() -> !server.received("config").isEmpty());
        MRGSRecommendations recommendations = MRGSRecommendations.getInstance();
        recommendations.trackEvent(new MRGSRecSysEvents.OfferActionEvent("offer-1", MRGSRecSysEvent.ACTION_TYPE_VIEW));
        recommendations.trackEvent(new MRGSRecSysEvents.PlayMatchEvent("final", "win"));
        recommendations.trackEvent(new MRGSRecSysEvents.LevelGainEvent(12));
        recommendations.trackEvent(new MRGSRecSysEvents.InventoryChangeEvent("sword", 2));
        recommendations.trackEvent(new MRGSRecSysEvents.CurrencyChangeEvent("gold", "tx-9", 150f, "coins"));

        // The tracker sends its queue on its timer; here it is asked to send at once.
        TestServer.waitFor(() -> {
            Tracker.getInstance().flush();
            return sentEvents(server).size() == 5;
        });
        String sent = sentEvents(server).toString();
        // The float 150f is expected to appear in the sent text as "amt":150, and the level and
        // count as bare numbers.
        for (String part : new String[]{"\"offerId\":\"offer-1\"", "\"eventType\":\"view\"", "\"result\":\"win\"", "\"level\":12",
                "\"objectId\":\"sword\"", "\"cnt\":2", "\"transactionId\":\"tx-9\"", "\"amt\":150", "\"eventName\":\"currency_change\""}) {
            // Passing the fragment as the message names the missing fragment when the check fails.
            assertEquals(part, true, sent.contains(part));
        }
    }
}
