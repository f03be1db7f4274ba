package games.my.mrgs;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSJson;

/**
 * What the sign-in modules report about the player's social account: the network signed in to
 * and the account info, kept in user defaults.
 */
public final class MRGSSocial {
    private static final String KEY_SOCIAL = "MRGSSocialNetwork";
    private static final String KEY_USER_INFO = "MRGSSocialUserInfo";

    private MRGSSocial() {
    }

    /**
     * A new player signed in with socialName (the user changed); the account info is left as stored.
     */
    public static void onLogin(@NonNull String socialName) {
        MRGSLog.d("MRGSSocial#onLogin " + socialName);
        // Only the network name is stored; the earlier user info stays until setUserInfo replaces
        // it.
        MRGS.setUserDefaults(KEY_SOCIAL, socialName);
    }

    public static void setUserInfo(@Nullable Bundle info) {
        final MRGSMap map = new MRGSMap();
        // A null bundle stores an empty map, so it clears the earlier info.
        if (info != null) {
            for (String key : info.keySet()) {
                final Object value = info.get(key);
                // Every value is kept as text; a null value keeps its key and is put as null
                // rather than "null".
                map.put(key, value != null ? String.valueOf(value) : null);
            }
        }
        MRGSLog.d("MRGSSocial#setUserInfo " + map.keySet());
        MRGS.setUserDefaults(KEY_USER_INFO, MRGSJson.stringWithMap(map));
    }
}
