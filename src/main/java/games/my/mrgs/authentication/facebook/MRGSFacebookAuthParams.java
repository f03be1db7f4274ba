package games.my.mrgs.authentication.facebook;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Contains module parameters for a {@link MRGSFacebook} class.
 */
public class MRGSFacebookAuthParams implements MRGSModuleParams {
    private final String appId;

    /**
     * Package-private, so outside code goes through init, which rejects a null or empty app id.
     */
    MRGSFacebookAuthParams(@NonNull String appId) {
        this.appId = appId;
    }

    /**
     * @param appId a Facebook application id
     * @return a MRGSFacebookAuthParams instance based on the given params
     */
    @NonNull
    public static MRGSFacebookAuthParams init(@NonNull String appId) {
        Preconditions.checkStringNotEmpty(appId, "Facebook appId cannot be null or empty");
        return new MRGSFacebookAuthParams(appId);
    }

    public String getAppId() {
        return appId;
    }

    @Override
    public MRGSFacebookAuthParams copy() {
        // Doesn't re-run init's check; it reuses the app id this instance already holds.
        return new MRGSFacebookAuthParams(appId);
    }

    @Override
    public String toString() {
        return "MRGSFacebookAuthParams{appId='" + appId + "'}";
    }
}
