package games.my.mrgs.internal.mygames;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The id of the player's game account, kept in user defaults by the account sign-in.
 */
public final class MyGamesUtils {
    public static final String KEY_USER_ID = "MRGSMyGamesUserId";

    private MyGamesUtils() {
    }

    @Nullable
    public static String retrieveUserId() {
        // A missing id and an empty id both give null, never empty text.
        final String userId = MRGS.getUserDefaults(KEY_USER_ID, "");
        return MRGSStringUtils.isEmpty(userId) ? null : userId;
    }
}
