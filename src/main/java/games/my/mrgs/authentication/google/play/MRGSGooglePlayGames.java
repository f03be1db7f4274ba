package games.my.mrgs.authentication.google.play;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSGames;
import games.my.mrgs.authentication.google.play.internal.GooglePlayGamesWrapper;

/**
 * This class is an entry point to use Google Game services.
 */
public abstract class MRGSGooglePlayGames implements MRGSAuthentication, MRGSGames {
    public static final String SOCIAL_ID = "google_play_games";

    private static volatile MRGSGooglePlayGames instance = null;

    /**
     * Returns the singleton instance of this class.
     *
     * @return the singleton instance of MRGSGooglePlayGames
     */
    public static MRGSGooglePlayGames getInstance() {
        // Double-checked locking: the volatile field is read once into a local so the fast path
        // costs a single volatile read once the instance exists.
        MRGSGooglePlayGames localInstance = instance;

        if (localInstance == null) {
            synchronized (MRGSGooglePlayGames.class) {
                localInstance = instance;

                if (localInstance == null) {
                    // The first caller fixes the implementation for the process lifetime; it is
                    // always a GooglePlayGamesWrapper.
                    instance = localInstance = new GooglePlayGamesWrapper();
                }
            }
        }

        return localInstance;
    }

    /**
     * Protected so that only subclasses, such as the wrapper and the fake, can be created; callers
     * go through getInstance().
     */
    protected MRGSGooglePlayGames() {
    }
}
