/*
 * Checks how MRGSAdvertImpl handles answers when two adverts share one server. An answer reaches
 * only the advert whose request carried it. A repeat load within a minute answers from the loaded
 * campaign without asking the server. Forced campaigns that are malformed or unknown end in a load
 * error. Campaigns 9 and 10 are added to the shared table for this test and removed at its end.
 */
package games.my.mrgs.advertising.internal;

import android.app.Application;

import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AdsStandIn;
import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AdvertRulesTest {

    /**
     * Collects both load outcomes of one advert in a thread-safe list, since the delegates may be
     * called off the test thread.
     */
    private static List<String> watch(MRGSAdvert advert) {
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
        return events;
    }

    @Test
    public void answersGoToTheAdvertThatAskedThrottledAndValidated() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        AdsStandIn.register(server);
        // Campaign 9 is a static one whose link is not a valid URL; campaign 10 is a video one
        // with an empty video object. Both must be refused.
        AdsStandIn.campaigns.put(9, AdsStandIn.campaign(server.url(), 9, "static").put("link", "not a link"));
        AdsStandIn.campaigns.put(10, AdsStandIn.campaign(server.url(), 10, "video").put("video", new org.json.JSONObject()));
        MRGSAdvertImpl first = (MRGSAdvertImpl) MRGSAdvertisingFactory.createMRGSAdvertising(false);
        MRGSAdvertImpl second = (MRGSAdvertImpl) MRGSAdvertisingFactory.createMRGSAdvertising(false);
        List<String> firstEvents = watch(first);
        List<String> secondEvents = watch(second);

        // routed by the advert id the request carried
        second.loadContent();
        TestServer.waitFor(() -> secondEvents.contains("loaded"));
        // first has made no request yet, so second's answer must not have reached it.
        assertEquals(0, firstEvents.size());

        // a second load within a minute asks nothing and answers from the loaded campaign
        int checks = server.received("iuas_check_campaign").size();
        // The second "loaded" is asserted right after the call with no wait, so a repeated load
        // answers synchronously.
        second.loadContent();
        assertEquals("[loaded, loaded]", secondEvents.toString());
        // The 300 ms pause gives any late request time to arrive before the check count is
        // compared.
        Thread.sleep(300);
        assertEquals(checks, server.received("iuas_check_campaign").size());

        // a campaign with a bad link, a video campaign without video, and an unknown campaign, are refused
        first.loadContentForceCampaign(9, false);
        TestServer.waitFor(() -> firstEvents.size() == 1);
        first.loadContentForceCampaign(10, true);
        TestServer.waitFor(() -> firstEvents.size() == 2);
        first.loadContentForceCampaign(999, true);
        TestServer.waitFor(() -> firstEvents.size() == 3);
        assertEquals("[error, error, error]", firstEvents.toString());
        // second still has exactly its two events, so none of first's errors reached it.
        assertEquals(2, secondEvents.size());
        AdsStandIn.campaigns.remove(9);
        AdsStandIn.campaigns.remove(10);
    }
}
