/*
 * Captures install attribution from two sources. The Play Store's install-referrer broadcast is
 * parsed into key/value pairs and stored as JSON in user defaults, and a vendor source mark is
 * stored as given. retrieveReferralParams reads the pairs back as strings, and
 * removeReferralParams overwrites them with a marker map, so the next read shows they were already
 * sent.
 */
package games.my.mrgs;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Receives the install referrer ("utm_source=...&utm_medium=...") and keeps its params in user
 * defaults until a Tracking request with them has been answered.
 */
public class MRGSBroadcastReceiver extends BroadcastReceiver {
    public static final String ACTION_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

    private static final String KEY_REFERRAL_PARAMS = "MRGSReferralParams";
    private static final String KEY_VENDOR_SOURCE = "MRGSVendorSource";
    private static final String REMOVED_MARK = "_mrgs_removed";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Other broadcasts and a null intent are ignored.
        if (intent == null || !ACTION_INSTALL_REFERRER.equals(intent.getAction())) {
            return;
        }
        // The receiver can run before the SDK is initialised, and user defaults need the
        // application context.
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context);
        }
        final String referrer = intent.getStringExtra("referrer");
        MRGSLog.d("MRGSBroadcastReceiver referrer = " + referrer);
        final Map<String, String> params = parseReferrer(referrer);
        // An empty or unparsable referrer leaves the previously stored params untouched.
        if (!params.isEmpty()) {
            MRGS.setUserDefaults(KEY_REFERRAL_PARAMS, MRGSJson.stringWithMap(params));
        }
    }

    /**
     * The kept referral params; after {@link #removeReferralParams()} only the "_mrgs_removed"
     * mark; empty when none were received.
     */
    @NonNull
    public static Map<String, String> retrieveReferralParams() {
        final Map<String, String> params = new HashMap<>();
        // Reads the stored JSON text, with an empty string as the fallback; values of any JSON
        // type come back through String.valueOf.
        final MRGSMap stored = MRGSJson.mapWithString(MRGS.getUserDefaults(KEY_REFERRAL_PARAMS, ""));
        if (stored != null) {
            for (Map.Entry<Object, Object> entry : stored.entrySet()) {
                params.put(String.valueOf(entry.getKey()), String.valueOf(entry.getValue()));
            }
        }
        return params;
    }

    /**
     * Marks the referral params as sent, so they are not sent again.
     */
    public static void removeReferralParams() {
        MRGS.setUserDefaults(KEY_REFERRAL_PARAMS, MRGSJson.stringWithMap(new MRGSMap(REMOVED_MARK, "1")));
    }

    /**
     * Keeps the source mark the vendor app gave for this application.
     */
    public static void onVendorReceive(@NonNull Context context, @Nullable String sourceMark) {
        MRGSLog.d("MRGSBroadcastReceiver vendor source = " + sourceMark);
        // A null or empty mark keeps the previously stored one.
        if (MRGSStringUtils.isNotEmpty(sourceMark)) {
            MRGS.setUserDefaults(KEY_VENDOR_SOURCE, sourceMark);
        }
    }

    @NonNull
    static Map<String, String> parseReferrer(@Nullable String referrer) {
        final Map<String, String> params = new HashMap<>();
        if (MRGSStringUtils.isEmpty(referrer)) {
            return params;
        }
        try {
            // The whole referrer is decoded before splitting, so
            // "utm_source%3Dgoogle%26utm_medium%3Dcpc" becomes "utm_source=google&utm_medium=cpc"
            // and yields two pairs.
            for (String pair : URLDecoder.decode(referrer, "UTF-8").split("&")) {
                final int index = pair.indexOf('=');
                // Pairs without '=', or with an empty key, are skipped. Only the first '=' splits
                // a pair, and a repeated key keeps its last value.
                if (index > 0) {
                    params.put(pair.substring(0, index), pair.substring(index + 1));
                }
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            // A malformed '%' escape makes URLDecoder throw before any pair is added, so the
            // method returns an empty map.
            MRGSLog.error("MRGSBroadcastReceiver: bad referrer " + referrer, e);
        }
        return params;
    }
}
