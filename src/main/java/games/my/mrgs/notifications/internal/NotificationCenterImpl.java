/*
 * Static setup of notifications. initialize stores the application context, registers the
 * diagnostic class and creates the default channel on Android 8 and later; when an activity is
 * given, it also asks for POST_NOTIFICATIONS at once. isInitialized reports whether initialize has
 * run by checking the stored context. requestNotificationPermissionsIfNeed asks again through the
 * current activity. Both paths go through requestPermission, which does nothing below Android 13
 * or when the permission is already granted.
 */
package games.my.mrgs.notifications.internal;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

/**
 * The notification center: the default channel and the notification permission, which is asked
 * for (Android 13 and later) on each app start while it is not granted.
 */
public final class NotificationCenterImpl {
    static final String DEFAULT_CHANNEL = "mrgs_default_channel";
    /**
     * Passed to requestPermissions; the user's answer comes back to the activity's
     * onRequestPermissionsResult under this code.
     */
    private static final int PERMISSION_REQUEST_CODE = 0x4d52;

    /**
     * Volatile so that isInitialized, which is not synchronized, sees the value written inside the
     * synchronized initialize.
     */
    private static volatile Context context;

    private NotificationCenterImpl() {
    }

    /**
     * @param activity when given, the permission is asked for from it right away; else on the
     *                 next requestNotificationPermissionsIfNeed
     */
    public static synchronized boolean initialize(@NonNull Context context, @NonNull MRGServiceParams params,
                                                  @NonNull Class<? extends DiagnosticInfo> diagnosticClass, @Nullable Activity activity) {
        // The application context is kept instead of the given one, so this static field does not
        // hold an activity alive.
        NotificationCenterImpl.context = context.getApplicationContext();
        MRGSIntegrationCheck.getDiagnosticInfo(diagnosticClass);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            final CharSequence name = context.getApplicationInfo().loadLabel(context.getPackageManager());
            // Creating a channel whose id already exists updates that channel rather than adding
            // another, so repeated initialize calls keep a single default channel.
            manager.createNotificationChannel(new NotificationChannel(DEFAULT_CHANNEL, name, NotificationManager.IMPORTANCE_DEFAULT));
        }
        MRGSLog.d("MRGSNotifications initialized for " + params.getAppId());
        if (activity != null) {
            requestPermission(activity);
        }
        return true;
    }

    public static boolean isInitialized() {
        return context != null;
    }

    public static void requestNotificationPermissionsIfNeed() {
        // Without a current activity nothing is asked for, and the request waits for a later call.
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null) {
            requestPermission(activity);
        }
    }

    private static synchronized void requestPermission(Activity activity) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                || activity.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        MRGSLog.d("MRGSNotifications requests the notification permission");
        activity.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, PERMISSION_REQUEST_CODE);
    }
}
