/*
 * Holds the MyGames setup made from the application id and the module params. The client id always
 * comes from those params. The brand-hiding and localisation flags are volatile, so values written
 * on one thread are seen on others.
 */
package games.my.mrgs.authentication.mygames.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;

/**
 * MyGames set up with the application id and the module params.
 */
public final class MyGamesImpl extends MRGSMyGames {
    private final String appId;
    private final String encryptString;
    private final MRGSMyGamesAuthParams params;
    /**
     * Starts false; set directly by callers or passed on by MyGamesWrapper while it holds this
     * object.
     */
    private volatile boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;

    public MyGamesImpl(String appId, String encryptString, @NonNull MRGSMyGamesAuthParams params) {
        this.appId = appId;
        this.encryptString = encryptString;
        this.params = params;
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public String getClientId() {
        return params.getClientId();
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        hideBrandOccurrences = hide;
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        return hideBrandOccurrences;
    }

    /**
     * Package-private, so only code in this package, such as MyGamesWrapper, can change the
     * localisation flag.
     */
    void setLocalisationEnabled(boolean enabled) {
        localisationEnabled = enabled;
    }

    @Override
    public boolean isLocalisationEnabled() {
        return localisationEnabled;
    }
}
