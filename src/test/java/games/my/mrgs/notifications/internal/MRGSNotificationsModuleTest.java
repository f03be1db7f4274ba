/*
 * Checks the notifications module across one app start. After the SDK start, the notification
 * center must be initialised, and the first activity must ask for POST_NOTIFICATIONS and clear a
 * notification already posted. The integration request must then report that notifications are in
 * use. Last, the module's init is called directly with RSTORE params and must return false.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AdsStandIn;
import standin.MRGSServerStandIn;
import standin.TestActivities;
import standin.TestServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The integration check is sent once per process, so this class runs in a sandbox of its own (its
 * own instrumented package list) with an SDK of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.notifications")
public class MRGSNotificationsModuleTest {

    @Test
    public void appStartAsksPermissionClearsTrayAndIntegrationKnowsNotifications() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        AdsStandIn.register(server);
        // TestServer.start runs the SDK start, which is expected to have initialised the
        // notification center.
        assertTrue(NotificationCenterImpl.isInitialized());

        NotificationManager tray = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted on the module's DEFAULT_CHANNEL so the tray has something to
        // clear; Android requires a small icon for a notification to be posted.
        tray.notify(1, new Notification.Builder(RuntimeEnvironment.getApplication(), NotificationCenterImpl.DEFAULT_CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info).build());
        assertEquals(1, shadowOf(tray).size());

        ActivityController<Activity> screen = TestActivities.start();
        // The permission request is read from the activity's shadow, so it must be made during
        // TestActivities.start.
        assertArrayEquals(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                shadowOf(screen.get()).getLastRequestedPermission().requestedPermissions);
        // The tray that held one notification is expected to be empty after the same activity
        // start.
        assertEquals(0, shadowOf(tray).size());

        MRGService.getInstance().checkIntegration();
        // The test takes the first recorded checkIntegration request and expects its
        // is_using_mrgs_notifications field to be "1".
        assertEquals("1", server.await("checkIntegration", 1, 10_000).get(0).post.get("is_using_mrgs_notifications"));
        // The activity is paused and stopped before the direct module call.
        screen.pause().stop();

        // no notification center on RSTORE
        MRGServiceParams rstore = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, MRGSPlatform.RSTORE);
        // Empty maps are passed for init's last two arguments; a false return means the module
        // does not start on RSTORE.
        assertFalse(new MRGSNotificationsModule().init(MRGService.getInstance(), rstore, Collections.emptyMap(), Collections.emptyMap()));
    }
}
