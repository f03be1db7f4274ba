/*
 * Finds the MyGames settings in the module configuration and turns users and tokens into the
 * Bundles that MRGSSocial keeps.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Map;

import org.json.JSONObject;

/**
 * Finds the MyGames params and turns users and tokens into the bundle MRGSSocial keeps.
 */
public final class AuthUtils {
    private static final String J_MY_GAMES = "MyGames";
    private static final String J_ENABLE = "enable";
    private static final String J_CLIENT_ID = "clientId";

    private AuthUtils() {
    }

    /**
     * Params passed in code win over the JSON config, which counts only when enabled.
     */
    @Nullable
    public static MRGSMyGamesAuthParams findMyGamesParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                                          Map<String, JSONObject> jsonParams) {
        // A key present in the module map returns its value as it stands, even null, and the JSON
        // config is not read at all.
        if (moduleParams.containsKey(MRGSMyGamesAuthParams.class)) {
            return (MRGSMyGamesAuthParams) moduleParams.get(MRGSMyGamesAuthParams.class);
        }
        JSONObject json = jsonParams.get(J_MY_GAMES);
        // The JSON section counts only when "enable" is true. A missing "MyGames" section or a
        // missing "enable" key gives null. For example, {"enable": false} gives null, while
        // {"enable": true} builds params from "clientId".
        if (json != null && json.optBoolean(J_ENABLE, false)) {
            return MRGSMyGamesAuthParams.init(json.optString(J_CLIENT_ID));
        }
        return null;
    }

    @NonNull
    public static Bundle toBundle(String socialId, @Nullable MRGSUser user) {
        Bundle bundle = new Bundle();
        // The social id is always written; the user fields are added only for a non-null user, so
        // a null user gives a bundle holding only "socialId".
        bundle.putString("socialId", socialId);
        if (user != null) {
            bundle.putString("userId", user.getUserId());
            bundle.putString("name", user.getFullName());
            bundle.putString("avatarUrl", user.getAvatarUrl());
        }
        return bundle;
    }

    @NonNull
    public static Bundle toBundle(@Nullable MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        if (token != null) {
            bundle.putString("accessToken", token.getAccessToken());
            bundle.putLong("expirationDate", token.getExpirationDate());
            // Scopes are stored as one comma-joined string, for example ["email",
            // "public_profile"] becomes "email,public_profile". A null token gives an empty
            // bundle.
            bundle.putString("scopes", TextUtils.join(",", token.getGrantedScopes()));
        }
        return bundle;
    }
}
