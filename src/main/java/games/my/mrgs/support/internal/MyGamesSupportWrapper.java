/*
 * Forwards the public support calls to a MyGamesSupportImpl once setBase provides one. Until then,
 * profile calls fail at once with MRGSError code 1 on the caller's thread, and notification clicks
 * are dropped.
 */
package games.my.mrgs.support.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.support.MRGSMyGamesSupport;

/**
 * The public face; the implementation is set by the module once it starts.
 */
public final class MyGamesSupportWrapper extends MRGSMyGamesSupport {
    /**
     * Volatile so that a base set on one thread is seen by callers on other threads.
     */
    private volatile MyGamesSupportImpl base;

    public void setBase(MyGamesSupportImpl base) {
        this.base = base;
    }

    /**
     * Opens the support ticket the notification's "url" leads to.
     */
    public void clickOnNotification(MRGSMap data) {
        if (base != null) {
            // When data.get("url") is null, String.valueOf passes the text "null" to openUrl.
            base.openUrl(String.valueOf(data.get("url")));
        }
    }

    @Override
    public void deleteProfile(@NonNull OnProfileListener listener) {
        if (base == null) {
            listener.onResult(new MRGSError(1, "MRGSMyGamesSupport is not initialized"));
        } else {
            base.sendProfileRequest(MyGamesSupportImpl.DELETE_PROFILE, listener);
        }
    }

    @Override
    public void cancelProfileDeletion(@NonNull OnProfileListener listener) {
        if (base == null) {
            listener.onResult(new MRGSError(1, "MRGSMyGamesSupport is not initialized"));
        } else {
            base.sendProfileRequest(MyGamesSupportImpl.CANCEL_PROFILE_DELETION, listener);
        }
    }
}
