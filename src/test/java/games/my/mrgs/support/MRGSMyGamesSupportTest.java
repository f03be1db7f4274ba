/*
 * Checks that profile deletion answers reach their handlers in call order and that a notification
 * click opens a URL only when it comes from support. One listener writes "ok" or the error text
 * for each answer into a list. Each wait counts answers before the next call is made. For the
 * click part, an activity is started, and the next activity it starts is read after each click.
 */
package games.my.mrgs.support;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AdsStandIn;
import standin.TestActivities;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSMyGamesSupportTest {

    @Test
    public void profileAnswersReachTheirHandlersAndSupportNotificationOpensTicket() throws Exception {
        AdsStandIn.register(TestServer.start());
        List<String> results = new CopyOnWriteArrayList<>();
        // A null error means success; any other answer adds its error text, so the list keeps each
        // answer in the order it arrived.
        MRGSMyGamesSupport.OnProfileListener listener = error -> results.add(error == null ? "ok" : error.getErrorText());

        // No deletion has been asked for yet, so this first cancel is expected to fail with "no
        // profile deletion asked for".
        MRGSMyGamesSupport.getInstance().cancelProfileDeletion(listener);
        TestServer.waitFor(() -> results.size() == 1);
        MRGSMyGamesSupport.getInstance().deleteProfile(listener);
        MRGSMyGamesSupport.getInstance().deleteProfile(listener); // before the first answer: each call is answered
        // Both deleteProfile answers must arrive before the cancel that follows.
        TestServer.waitFor(() -> results.size() == 3);
        MRGSMyGamesSupport.getInstance().cancelProfileDeletion(listener);
        TestServer.waitFor(() -> results.size() == 4);
        assertEquals("[no profile deletion asked for, ok, ok, ok]", results.toString());

        // POST_NOTIFICATIONS is granted before the activity starts.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivityController<Activity> screen = TestActivities.start();
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        // A click whose ref is "news" is expected to start no activity, even though it carries a
        // URL.
        service.onNotificationClicked(new MRGSMap("ref", "news").addObject("url", "https://example.com/news"));
        assertNull(shadowOf(screen.get()).getNextStartedActivity());
        // A click whose ref is "support" is expected to open its URL with ACTION_VIEW.
        service.onNotificationClicked(new MRGSMap("ref", "support").addObject("url", "https://support.example.com/ticket/5"));
        Intent opened = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://support.example.com/ticket/5", opened.getDataString());
        screen.pause().stop();
    }
}
