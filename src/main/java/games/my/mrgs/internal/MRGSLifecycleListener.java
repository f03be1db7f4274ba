package games.my.mrgs.internal;

import android.app.Activity;

/**
 * onAppStart/onAppStop: the application came to or left the foreground;
 * onStart/onStop: an activity was resumed or paused.
 */
public interface MRGSLifecycleListener {
    /**
     * Receives the activity that brought the application to the foreground.
     */
    void onAppStart(Activity activity);

    void onStart(Activity activity);

    void onStop(Activity activity);

    void onAppStop(Activity activity);
}
