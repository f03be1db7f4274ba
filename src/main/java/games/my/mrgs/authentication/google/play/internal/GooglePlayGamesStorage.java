/*
 * Keeps the last login result and the Google Play user id in a private SharedPreferences file.
 * Writes use apply, so they are committed in the background, and reads fall back to false and null
 * when nothing has been stored.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

final class GooglePlayGamesStorage {

    private static final String FILE_NAME = "mrgs.google-play-games";

    private static final String KEY_LOGGED_IN = "logged_in_last_result";

    private static final String KEY_USER_ID = "google_play_user_id";

    private final Context context;

    GooglePlayGamesStorage(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Looked up on every call instead of held in a field; MODE_PRIVATE keeps the file to this app.
     */
    private SharedPreferences getPrefs() {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }

    void setLoggedIn(boolean isLoggedIn) {
        getPrefs().edit().putBoolean(KEY_LOGGED_IN, isLoggedIn).apply();
    }

    /**
     * Returns false until setLoggedIn has been called at least once.
     */
    boolean getLastLoggedIn() {
        return getPrefs().getBoolean(KEY_LOGGED_IN, false);
    }

    void setUserId(String userId) {
        getPrefs().edit().putString(KEY_USER_ID, userId).apply();
    }

    /**
     * Returns null until setUserId has stored a value.
     */
    String getUserId() {
        return getPrefs().getString(KEY_USER_ID, null);
    }
}
