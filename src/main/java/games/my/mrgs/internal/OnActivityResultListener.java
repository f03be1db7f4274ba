package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Intent;

/**
 * Receives the activity results passed to MRGServiceImpl.onActivityResultInternal.
 */
public interface OnActivityResultListener {
    /**
     * Same arguments as Activity.onActivityResult, plus the activity that got them.
     */
    void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data);
}
