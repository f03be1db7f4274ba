/*
 * Turns activity callbacks into app-wide start and stop events and passes them, along with each
 * resume and pause, to a single listener. setOnLifecycleListener stores the listener, and the
 * first call that finds an Application context registers both ActivityLifecycleWatcher and this
 * watcher on it. Later calls only replace the listener. The started count and the started flag are
 * guarded by the instance lock, while the listener field is volatile and is called outside the
 * lock.
 */
package games.my.mrgs.internal.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

/**
 * Turns activity callbacks into application events: started when the first activity starts,
 * stopped when the last one stops (not on a configuration change), plus each resume and pause.
 * Registered on the application when a listener is set.
 */
public final class LifecycleWatcher implements Application.ActivityLifecycleCallbacks {
    private static final LifecycleWatcher INSTANCE = new LifecycleWatcher();

    public interface OnLifecycleListener {
        void onApplicationStarted(Activity activity);

        void onActivityResumed(Activity activity);

        void onActivityPaused(Activity activity);

        void onApplicationStopped(Activity activity);
    }

    private volatile OnLifecycleListener listener;
    private boolean registered = false;
    private int startedCount = 0;
    private boolean applicationStarted = false;

    private LifecycleWatcher() {
    }

    public static LifecycleWatcher getInstance() {
        return INSTANCE;
    }

    /**
     * Passing null stops events from reaching any listener but leaves the callbacks registered.
     */
    public void setOnLifecycleListener(@Nullable OnLifecycleListener listener) {
        this.listener = listener;
        register();
    }

    private synchronized void register() {
        if (registered) {
            return;
        }
        final Context context = MRGService.getAppContext();
        // Without an Application context nothing is registered and registered stays false, so the
        // next setOnLifecycleListener call tries again.
        if (!(context instanceof Application)) {
            MRGSLog.error("LifecycleWatcher: no application to watch, context = " + context);
            return;
        }
        final Application application = (Application) context;
        // ActivityLifecycleWatcher is registered first. Application calls callbacks in
        // registration order, so its state is already updated when this watcher's listener runs.
        application.registerActivityLifecycleCallbacks(ActivityLifecycleWatcher.getInstance());
        application.registerActivityLifecycleCallbacks(this);
        registered = true;
    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        final boolean first;
        synchronized (this) {
            startedCount++;
            // The flag, not the count, decides the start event. After a configuration change the
            // count drops to zero without clearing the flag, so the recreated activity's start
            // does not fire onApplicationStarted again.
            first = !applicationStarted;
            applicationStarted = true;
        }
        // The listener is read once into a local, so the null check and the call use the same
        // listener.
        final OnLifecycleListener current = listener;
        if (first && current != null) {
            current.onApplicationStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        final OnLifecycleListener current = listener;
        if (current != null) {
            current.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {
        final OnLifecycleListener current = listener;
        if (current != null) {
            current.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {
        final boolean last;
        synchronized (this) {
            startedCount = Math.max(0, startedCount - 1);
            // For example, rotating the only activity stops it with isChangingConfigurations true:
            // the count goes from 1 to 0 and no event fires. Pressing home stops it with the flag
            // false, and onApplicationStopped fires.
            last = startedCount == 0 && !activity.isChangingConfigurations();
            if (last) {
                applicationStarted = false;
            }
        }
        final OnLifecycleListener current = listener;
        if (last && current != null) {
            current.onApplicationStopped(activity);
        }
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {
    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
    }
}
