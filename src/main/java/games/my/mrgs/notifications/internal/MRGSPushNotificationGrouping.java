package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;

import games.my.mrgs.MRGSLog;

/**
 * The notifications the application shows in the tray.
 */
final class MRGSPushNotificationGrouping {
    private static MRGSPushNotificationGrouping instance;
    private final NotificationManager manager;

    private MRGSPushNotificationGrouping(Context context) {
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    static synchronized MRGSPushNotificationGrouping instance(Context context) {
        if (instance == null) {
            instance = new MRGSPushNotificationGrouping(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Removes every notification of the application from the tray.
     */
    void clearAll(Activity activity) {
        MRGSLog.d("MRGSNotifications clears the tray on " + activity.getLocalClassName());
        manager.cancelAll();
    }
}
