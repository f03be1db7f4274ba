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

    private MRGSPushNotificationGrouping() {
    }

    /**
     * One instance per process, made lazily under the class lock.
     */
    static synchronized MRGSPushNotificationGrouping instance(Context context) {
        if (instance == null) {
            instance = new MRGSPushNotificationGrouping();
        }
        return instance;
    }

    /**
     * Removes every notification of the application from the tray.
     */
    void clearAll(Activity activity) {
        // cancelAll removes every notification of this application, not only those MRGS posted.
        MRGSLog.d("MRGSNotifications clears the tray on " + activity.getLocalClassName());
        ((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }
}
