/*
 * Checks that the first app start loads the showcase. After the SDK start and the first activity,
 * the test waits for showcase content. It then checks that the campaign check request asked for
 * the showcase and that the list holds one entry for each campaign AdsStandIn serves.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;
import android.app.Application;

import games.my.mrgs.MRGSList;
import games.my.mrgs.showcase.MRGSShowcase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AdsStandIn;
import standin.MRGSServerStandIn;
import standin.TestActivities;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSShowcaseTest {

    @Test
    public void firstAppStartLoadsShowcase() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        AdsStandIn.register(server);
        ActivityController<Activity> screen = TestActivities.start();

        MRGSShowcaseImpl showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        // The content loads asynchronously after the activity starts, so the test polls until
        // getContent returns something.
        TestServer.waitFor(() -> showcase.getContent() != null);
        // At least one iuas_check_campaign request must carry showcase "1".
        assertTrue(server.received("iuas_check_campaign").stream().anyMatch(r -> "1".equals(r.post.get("showcase"))));
        // The "showcase" entry of the content is cast to MRGSList, and its size must equal the
        // number of campaigns.
        assertEquals(AdsStandIn.campaigns.size(), ((MRGSList) showcase.getContent().get("showcase")).size());
        screen.pause().stop();
    }
}
