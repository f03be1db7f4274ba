package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Settings the server hands to the SDK ("config" action).
 */
public abstract class MRGSRemoteConfig {

    /**
     * Always the one RemoteConfigImpl, created on first use.
     */
    public static MRGSRemoteConfig getInstance() {
        return RemoteConfigImpl.sharedInstance();
    }

    /**
     * The latest config from the server, or the one saved from an earlier run; null before any.
     */
    @Nullable
    public abstract MRGSConfig getLatestConfig();

    /**
     * Called only for configs from a server answer, never for the one restored from the user
     * defaults.
     */
    public interface OnUpdateConfigListener {
        void onConfigUpdated(@NonNull MRGSConfig config);
    }
}
