/*
 * Resolves the Facebook module parameters, preferring params passed in code over the "Facebook"
 * section of the JSON config.
 */
package games.my.mrgs.authentication.facebook.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * Finds the Facebook module params: params passed in code win over the JSON config.
 */
public final class FacebookUtils {
    private static final String J_FACEBOOK = "Facebook";
    private static final String J_ENABLE = "enable";
    private static final String J_APP_ID = "appId";

    private FacebookUtils() {
    }

    @Nullable
    public static MRGSFacebookAuthParams findFacebookParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                                            Map<String, JSONObject> jsonParams) {
        // containsKey is checked rather than a null result from get. So a key present with a null
        // value returns null here, without falling back to JSON.
        if (moduleParams.containsKey(MRGSFacebookAuthParams.class)) {
            return (MRGSFacebookAuthParams) moduleParams.get(MRGSFacebookAuthParams.class);
        }
        JSONObject json = jsonParams.get(J_FACEBOOK);
        // A missing section, or one whose enable flag is absent or false, gives null.
        if (json != null && json.optBoolean(J_ENABLE, false)) {
            // An enabled section without an appId yields an empty string, which init rejects
            // through its non-empty precondition.
            return MRGSFacebookAuthParams.init(json.optString(J_APP_ID));
        }
        return null;
    }
}
