/*
 * Tracks the app's activities through the system lifecycle callbacks once LifecycleWatcher
 * registers it on the application. It keeps counts of started and resumed activities, the activity
 * most recently created, started or resumed, and the last event seen. Each callback and query
 * synchronizes on the single instance, so the counters and the reference are read consistently
 * across threads.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;

/**
 * Follows the activities of the application: the current one and whether any is started.
 */
public final class ActivityLifecycleWatcher implements Application.ActivityLifecycleCallbacks {
    private static final ActivityLifecycleWatcher INSTANCE = new ActivityLifecycleWatcher();

    /**
     * A weak reference, so the watcher does not keep a finished activity alive. get can return
     * null once the activity is collected.
     */
    private WeakReference<Activity> currentActivity = new WeakReference<>(null);
    private int startedCount = 0;
    private int resumedCount = 0;
    private String lastEvent = "none";

    private ActivityLifecycleWatcher() {
    }

    public static ActivityLifecycleWatcher getInstance() {
        return INSTANCE;
    }

    /**
     * True while at least one activity is started.
     */
    public synchronized boolean isApplicationActive() {
        // Uses the started count, so a paused but still started activity counts as active.
        return startedCount > 0;
    }

    @Nullable
    public synchronized Activity getCurrentActivity() {
        return currentActivity.get();
    }

    /**
     * The watcher's state as text, for diagnostics.
     */
    @NonNull
    public synchronized String dump() {
        final Activity activity = currentActivity.get();
        return "started=" + startedCount + ", resumed=" + resumedCount
                + ", current=" + (activity != null ? activity.getClass().getName() : "null")
                + ", last=" + lastEvent;
    }

    private void record(String event, Activity activity) {
        // Uses the simple class name, while dump shows the full name of the current activity.
        lastEvent = event + ":" + activity.getClass().getSimpleName();
    }

    @Override
    public synchronized void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
        currentActivity = new WeakReference<>(activity);
        record("created", activity);
    }

    @Override
    public synchronized void onActivityStarted(@NonNull Activity activity) {
        startedCount++;
        currentActivity = new WeakReference<>(activity);
        record("started", activity);
    }

    @Override
    public synchronized void onActivityResumed(@NonNull Activity activity) {
        resumedCount++;
        currentActivity = new WeakReference<>(activity);
        record("resumed", activity);
    }

    @Override
    public synchronized void onActivityPaused(@NonNull Activity activity) {
        // Clamped at zero, so a pause arriving with no matching resume, for example from an
        // activity resumed before registration, cannot make the count negative.
        resumedCount = Math.max(0, resumedCount - 1);
        record("paused", activity);
    }

    @Override
    public synchronized void onActivityStopped(@NonNull Activity activity) {
        // Clamped at zero, for the same reason as the resumed count.
        startedCount = Math.max(0, startedCount - 1);
        record("stopped", activity);
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public synchronized void onActivityDestroyed(@NonNull Activity activity) {
        // Clears the reference only when the destroyed activity is still the current one. If
        // another activity has already taken its place, the reference is left alone.
        if (currentActivity.get() == activity) {
            currentActivity = new WeakReference<>(null);
        }
        record("destroyed", activity);
    }
}
