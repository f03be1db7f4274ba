/*
 * Keeps one process-wide instance that loads the saved offset once when created; setServerTime
 * recomputes and stores it, and getServerTime adds it to the device clock.
 */
package games.my.mrgs.internal;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

/**
 * Server time in seconds: the device clock corrected by the offset of the last server reply,
 * kept across launches.
 */
public final class ServerTimeManager {
    private static final String PREFERENCES = "MRGSServerTime";
    private static final String KEY_OFFSET = "offset";
    private static ServerTimeManager instance;

    private final SharedPreferences preferences;
    private volatile long offsetSeconds;

    private ServerTimeManager(Context context) {
        // The application context keeps the singleton free of any activity; with nothing stored
        // the offset is 0, giving plain device time.
        preferences = context.getApplicationContext().getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        offsetSeconds = preferences.getLong(KEY_OFFSET, 0L);
    }

    @NonNull
    public static synchronized ServerTimeManager getInstance(@NonNull Context context) {
        // Only the first call's context is used; later ones are ignored.
        if (instance == null) {
            instance = new ServerTimeManager(context);
        }
        return instance;
    }

    public void setServerTime(long serverTimeSeconds) {
        // E.g. server time 1000 while the device reads 990 gives offset 10, so ten seconds later
        // getServerTime returns 1010; apply writes the value in the background.
        offsetSeconds = serverTimeSeconds - System.currentTimeMillis() / 1000L;
        preferences.edit().putLong(KEY_OFFSET, offsetSeconds).apply();
    }

    public long getServerTime() {
        return System.currentTimeMillis() / 1000L + offsetSeconds;
    }
}
