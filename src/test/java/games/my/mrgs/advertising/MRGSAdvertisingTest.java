/*
 * Runs a video advert end to end against a local test server. The steps are load, show in
 * VideoAdsController.VideoAdsActivity, close, impression ping, retry of a failed ping, and a load
 * that ends in an error. Events from both delegates go into one thread-safe list, so each step
 * waits for the list to grow before asserting. The campaign removed near the end is put back, so
 * the shared campaign table is left as it was found.
 */
package games.my.mrgs.advertising;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.internal.MRGSTransferManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AdsStandIn;
import standin.MRGSServerStandIn;
import standin.TestActivities;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSAdvertisingTest {

    @Test
    public void videoAdvertLoadsShowsAndPingsImpressions() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        AdsStandIn.register(server);
        ActivityController<Activity> screen = TestActivities.start();

        // Built with true; at least one check-campaign request must then carry forcevideo=1.
        MRGSAdvert advert = MRGSAdvertisingFactory.createMRGSAdvertising(true);
        List<String> events = new CopyOnWriteArrayList<>();
        advert.setLoadDelegate(new MRGSAdvert.LoadDelegate() {
            @Override
            public void onAdvertisingLoaded() {
                events.add("loaded");
            }

            @Override
            public void onAdvertisingLoadingError() {
                events.add("error");
            }
        });
        advert.setShowDelegate(skipped -> events.add("finished skipped=" + skipped));
        advert.loadContent();
        // Load results arrive on another thread, so the test polls until the first event is in.
        TestServer.waitFor(() -> !events.isEmpty());
        assertEquals("loaded", events.get(0));
        assertTrue(server.received("iuas_check_campaign").stream().anyMatch(r -> "1".equals(r.post.get("forcevideo"))));
        assertTrue(advert.canShowContent());

        // From here every impression request fails with a 503, so the test can see how a failed
        // ping is kept.
        server.onPath("ads/impression/", r -> {
            throw new MRGSServerStandIn.HttpError(503, "offline");
        });
        advert.showContent();
        // showContent starts the ad activity from the current screen; that intent is then used to
        // build the ad activity by hand.
        Intent shown = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(VideoAdsController.VideoAdsActivity.class.getName(), shown.getComponent().getClassName());
        Activity ad = Robolectric.buildActivity(VideoAdsController.VideoAdsActivity.class, shown).setup().get();
        // The close button is the second child of the content root. Clicking it reports
        // skipped=true and finishes the ad activity.
        View root = ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) root).getChildAt(1).performClick(); // the close button
        TestServer.waitFor(() -> events.size() == 2);
        assertEquals("finished skipped=true", events.get(1));
        assertTrue(ad.isFinishing());

        // the campaign's impression link reaches the server; failing there, it is not tried again
        // at once but at the next "online" answer
        assertEquals(1, server.await("ads/impression/2", 1, 10_000).size());
        Thread.sleep(1000);
        assertEquals(1, server.received("ads/impression/2").size());
        // Registers the ad answers on the server again, then queues an online action; after that a
        // second impression request must arrive.
        AdsStandIn.register(server);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "online")));
        assertEquals(2, server.await("ads/impression/2", 2, 10_000).size());

        // with no campaign on the server the load ends in an error
        JSONObject video = AdsStandIn.campaigns.remove(2);
        advert.loadContent();
        TestServer.waitFor(() -> events.size() == 3);
        assertEquals("error", events.get(2));
        AdsStandIn.campaigns.put(2, video);
        screen.pause().stop();
    }
}
