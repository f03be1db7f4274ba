/*
 * Supplies a random UUID per installation. It is created on the first request and kept in the
 * "MRGSVendorId" preferences, so it survives restarts. init sets the anonymization flag and clears
 * the in-memory copy, so the next getVendorId reads the stored value again.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;

import java.util.UUID;

/**
 * The vendor id: one random id per installation, kept in the app's preferences. None while user
 * anonymization is on.
 */
public final class VendorIdClientWrapper {
    private static final String PREFERENCES = "MRGSVendorId";
    private static final String KEY_ID = "vendorId";

    private static volatile boolean anonymizationEnabled = false;
    private static volatile String vendorId = null;

    private VendorIdClientWrapper() {
    }

    public static void init(@NonNull MRGSPlatform platform, boolean anonymizationEnabled) {
        VendorIdClientWrapper.anonymizationEnabled = anonymizationEnabled;
        vendorId = null;
    }

    @Nullable
    public static synchronized String getVendorId() {
        // Checked before the cache, so a cached id is never returned while anonymization is on.
        if (anonymizationEnabled) {
            return null;
        }
        if (vendorId == null) {
            final Context context = MRGService.getAppContext();
            // Returns null without caching when the app context is not yet available, so a later
            // call tries again.
            if (context == null) {
                return null;
            }
            final SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
            String id = preferences.getString(KEY_ID, null);
            if (id == null) {
                // A new id is written only when none is stored. apply writes in the background,
                // while the in-memory copy is set at once.
                id = UUID.randomUUID().toString();
                preferences.edit().putString(KEY_ID, id).apply();
            }
            vendorId = id;
        }
        return vendorId;
    }
}
