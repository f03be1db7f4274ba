package games.my.mrgs.support;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.support.internal.MyGamesSupportWrapper;

/**
 * MyGames support: support tickets opened from notifications, and the deletion of the player's
 * profile.
 */
public abstract class MRGSMyGamesSupport {
    /**
     * Until the module sets its implementation, every listener is told "not initialized".
     */
    private static final MRGSMyGamesSupport INSTANCE = new MyGamesSupportWrapper();

    public static MRGSMyGamesSupport getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server to delete the current player's profile.
     */
    public abstract void deleteProfile(@NonNull OnProfileListener listener);

    /**
     * Asks the server to cancel a requested profile deletion.
     */
    public abstract void cancelProfileDeletion(@NonNull OnProfileListener listener);

    /**
     * Server answers arrive on the UI thread; the not-initialized error arrives at once on the
     * caller's thread.
     */
    public interface OnProfileListener {
        /**
         * @param error null when the server accepted the request
         */
        void onResult(@Nullable MRGSError error);
    }
}
