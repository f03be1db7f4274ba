/*
 * Application subclass that saves the application context in a static field at startup and
 * initialises MCSocial with it. It also offers static helpers that check Play Services, read
 * notification state, open other apps or the settings page, clear notifications, and read display
 * cutout safe insets. Helpers that use context depend on onCreate having run first. getSafeInsets
 * works from the view that Evo2Activity stored during its own onCreate.
 */
package com.my.evolution2.nativelibrary;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.view.DisplayCutout;
import android.view.WindowInsets;

import androidx.core.app.NotificationManagerCompat;
import androidx.multidex.MultiDexApplication;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.my.mcsocial.MCSocial;

public class Evo2LibraryApplication extends MultiDexApplication {
    /**
     * Stays null until onCreate runs.
     */
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();

        context = this.getApplicationContext();
        MCSocial.init(context);
    }

    /**
     * Returns true only when Play Services report SUCCESS and the package
     * com.google.android.play.games is installed with a versionCode of at least 55000000. A
     * versionCode of 54999999 returns false, and so does a missing package.
     */
    public static boolean isGooglePlayServicesAvailable() {
        int result = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context);

        if (result != ConnectionResult.SUCCESS) {
            return false;
        }

        try {
            // A missing package throws NameNotFoundException. It is caught below and the method
            // returns false.
            PackageInfo info = context.getPackageManager().getPackageInfo("com.google.android.play.games", 0);
            if (info.versionCode >= 55000000) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public static boolean areNotificationsEnabled() {
        boolean enabled = false;
        try {
            // Any exception from this query makes the method return false, the same result as
            // disabled notifications.
            enabled = NotificationManagerCompat.from(context).areNotificationsEnabled();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return enabled;
    }

    public static boolean hasApp(String packageName) {
        // An app counts as present only when it has a launch intent. An installed package that has
        // no launcher activity gives false.
        PackageManager pm = context.getPackageManager();
        Intent launchIntent = pm.getLaunchIntentForPackage(packageName);
        return launchIntent != null;
    }

    public static boolean tryOpenUrlViaApp(Activity activity, String packageName, String url) {
        if (hasApp(packageName)) {
            // The intent does not name packageName, so the system picks which handler opens the
            // url. The package check only decides whether to try at all.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            try {
                // Any exception from startActivity is logged and the method returns false.
                activity.startActivity(intent);
                return true;
            } catch (Exception e) {
                Log.e("EVO2_Evo2LibApp", e.getMessage());
            }
        }

        return false;
    }

    public static void removeAllDeliveredNotifications(Activity activity) {
        // cancelAll removes the notifications posted by this app.
        NotificationManager notificationManager = (NotificationManager)activity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.i("EVO2_Evo2LibApp", "Cant find notification manager");
        } else {
            Log.i("EVO2_Evo2LibApp", "All notifications removed");
            notificationManager.cancelAll();
        }
    }

    public static void openSettings(final Activity activity) {
        // Opens this app's details page in the system settings, in a new task.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + activity.getPackageName()));
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    @SuppressLint("RestrictedApi")
    public static int[] getSafeInsets() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O_MR1) {
            return null;
        }

        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O_MR1) {
            // No cutout information is available on O_MR1
            return null;
        }

        int[] result = null;

        // Past the two checks above, only API 28 and above reach this point.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            if (Evo2Activity.rootView != null && Evo2Activity.rootView.isAttachedToWindow()) {
                WindowInsets insets = Evo2Activity.rootView.getRootWindowInsets();
                if (insets == null) {
                    return null;
                }

                DisplayCutout displayCutout = insets.getDisplayCutout();
                if (displayCutout != null) {
                    // Left and right safe insets of the display cutout
                    result = new int[2];

                    result[0] = displayCutout.getSafeInsetLeft();
                    result[1] = displayCutout.getSafeInsetRight();
                }
            }
        }

        return result;
    }
}
