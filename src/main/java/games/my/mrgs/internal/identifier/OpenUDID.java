/*
 * Gives the SDK's device id, builds it once per process and caches it. The id is stored in the
 * "MRGSOpenUDID" preferences, under separate keys for anonymous and normal mode. The platform is
 * only used when an id is first built, so setPlatform has no effect on ids already stored. A
 * change of anonymization mode drops the cached value, so the next getValue reads the other key.
 */
package games.my.mrgs.internal.identifier;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * The device id the SDK sends with each request. Derived from the Android id when it may be
 * used, else a random id; kept in the app's preferences once made.
 */
public final class OpenUDID {
    private static final OpenUDID INSTANCE = new OpenUDID();
    private static final String PREFERENCES = "MRGSOpenUDID";

    private MRGSPlatform platform = MRGSPlatform.ANDROID;
    private boolean anonymizationEnabled = false;
    private String value;

    private OpenUDID() {
    }

    public static OpenUDID getInstance() {
        return INSTANCE;
    }

    public synchronized void setPlatform(@NonNull MRGSPlatform platform) {
        this.platform = platform;
    }

    /**
     * The cache is cleared only on a real change, so setting the same mode again keeps the cached
     * id.
     */
    public synchronized void setAnonymizationEnabled(boolean enabled) {
        if (enabled != anonymizationEnabled) {
            value = null;
        }
        this.anonymizationEnabled = enabled;
    }

    @Nullable
    @SuppressLint("HardwareIds")
    public synchronized String getValue() {
        if (value != null) {
            return value;
        }
        final Context context = MRGService.getAppContext();
        // With no context yet, returns null without caching anything, so a later call can still
        // build the id.
        if (context == null) {
            return null;
        }
        // Separate keys mean the anonymous id is never the one derived from the Android id.
        final String key = anonymizationEnabled ? "anonymous" : "openUDID";
        final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String id = preferences.getString(key, null);
        if (id == null) {
            final String androidId = anonymizationEnabled ? null
                    : Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            // For example, platform name p, Android id a and package q give md5("p:a:q"). A
            // missing or empty Android id, and every case with anonymization on, falls back to a
            // random id.
            id = MRGSStringUtils.isNotEmpty(androidId)
                    ? MRGS.md5(platform.platformName + ":" + androidId + ":" + context.getPackageName())
                    : MRGS.generateUniqueId();
            preferences.edit().putString(key, id).apply();
        }
        value = id;
        return value;
    }
}
