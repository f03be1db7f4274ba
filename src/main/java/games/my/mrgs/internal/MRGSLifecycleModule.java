package games.my.mrgs.internal;

import android.app.Activity;

/**
 * A module that also receives lifecycle events; each one does nothing unless overridden.
 */
public abstract class MRGSLifecycleModule implements MRGSModule, MRGSLifecycleListener {
    /**
     * Empty defaults let a module override only the callbacks it needs.
     */
    @Override
    public void onAppStart(Activity activity) {
    }

    @Override
    public void onStart(Activity activity) {
    }

    @Override
    public void onStop(Activity activity) {
    }

    @Override
    public void onAppStop(Activity activity) {
    }
}
