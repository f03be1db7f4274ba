package standin;

import android.app.Activity;
import android.app.Application;

import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app's screen. Each test gets a fresh application while the SDK lives on in the
 * process, so the SDK's lifecycle watchers are attached to the running application first.
 */
public final class TestActivities {
    /**
     * The application the watchers were last registered on. A fresh application in the next test
     * gets them registered again.
     */
    private static Application watched;

    private TestActivities() {
    }

    public static ActivityController<Activity> start() {
        final Application application = RuntimeEnvironment.getApplication();
        // Registering only once per application keeps each callback from firing twice within one
        // test.
        if (watched != application) {
            watched = application;
            application.registerActivityLifecycleCallbacks(ActivityLifecycleWatcher.getInstance());
            application.registerActivityLifecycleCallbacks(LifecycleWatcher.getInstance());
        }
        return Robolectric.buildActivity(Activity.class).setup();
    }
}
