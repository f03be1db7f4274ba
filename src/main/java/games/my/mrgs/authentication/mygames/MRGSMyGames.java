package games.my.mrgs.authentication.mygames;

import androidx.annotation.Nullable;

import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;

/**
 * This class is an entry point to MyGames authentication settings.
 */
public abstract class MRGSMyGames {
    /**
     * volatile, so other threads see a fully built instance through the unsynchronized first
     * check.
     */
    private static volatile MRGSMyGames instance = null;

    /**
     * @return the singleton instance of MRGSMyGames
     */
    public static MRGSMyGames getInstance() {
        // Read once into a local, so the fast path costs one volatile read. The lock is taken only
        // when that read finds no instance.
        MRGSMyGames localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSMyGames.class) {
                localInstance = instance;
                if (localInstance == null) {
                    // Always a MyGamesWrapper, so getInstance never returns null.
                    instance = localInstance = new MyGamesWrapper();
                }
            }
        }
        return localInstance;
    }

    protected MRGSMyGames() {
    }

    /**
     * @return the MyGames client id, or null while MyGames is not set up
     */
    @Nullable
    public abstract String getClientId();

    /**
     * Hides the MyGames brand in the screens shown to the player.
     */
    public abstract void setHideBrandOccurrences(boolean hide);

    public abstract boolean shouldHideBrandOccurrences();

    /**
     * @return whether the MyGames screens follow the device locale (set by the remote config)
     */
    public abstract boolean isLocalisationEnabled();
}
