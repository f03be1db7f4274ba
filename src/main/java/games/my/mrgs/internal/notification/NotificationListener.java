package games.my.mrgs.internal.notification;

import games.my.mrgs.MRGSMap;

/**
 * Implemented by modules that act when the user opens a notification.
 */
public interface NotificationListener {
    /**
     * Gets the data of the notification that was opened.
     */
    void onNotificationClicked(MRGSMap pushInfo);
}
