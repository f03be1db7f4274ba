/*
 * Exercises Evo2LibraryApplication's static helpers inside a set-up Evo2Activity. They cover the
 * Play services and notification checks, detecting an installed app and opening a URL with it,
 * opening this app's settings page, removing delivered notifications, and safe insets.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class Evo2LibraryApplicationTest {
    @Test
    public void staticHelpersForTheGame() {
        Activity activity = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        // The test expects this check to be false in this environment.
        assertFalse(Evo2LibraryApplication.isGooglePlayServicesAvailable());
        assertTrue(Evo2LibraryApplication.areNotificationsEnabled());

        String pkg = "com.example.viewer";
        // hasApp is false until the package has an activity with a MAIN/LAUNCHER filter, which the
        // lines below register.
        assertFalse(Evo2LibraryApplication.hasApp(pkg));
        ShadowPackageManager pm = shadowOf(activity.getPackageManager());
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        pm.addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        pm.addIntentFilterForActivity(main, launcher);
        // Opening through the now-installed app returns true and starts an ACTION_VIEW intent
        // carrying the URL.
        assertTrue(Evo2LibraryApplication.tryOpenUrlViaApp(activity, pkg, "https://example.com/a"));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.com/a"), view.getData());

        Evo2LibraryApplication.openSettings(activity);
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The details page opened is the one for package com.my.evolution2.
        assertEquals(Uri.parse("package:com.my.evolution2"), settings.getData());

        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // One notification is posted and then all delivered ones are removed, leaving none.
        nm.notify(1, new Notification());
        Evo2LibraryApplication.removeAllDeliveredNotifications(activity);
        assertEquals(0, shadowOf(nm).size());

        // The test expects no safe insets here, so the result is null.
        assertNull(Evo2LibraryApplication.getSafeInsets());
    }
}
