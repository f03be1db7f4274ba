/*
 * Static helpers used across the SDK: a clock in seconds, an MD5 hex digest, a reversible XOR byte
 * transform for stored files, typed reads and writes of a private SharedPreferences file, and a
 * URL-encoded form builder for requests. Both user-defaults methods go through preferences(),
 * which needs MRGService's application context to be set first.
 */
package games.my.mrgs;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSJson;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Small shared helpers: time, hashing, the stored files' encoding, user defaults and the
 * request text format.
 */
public final class MRGS {
    /**
     * Name of the SharedPreferences file that holds every user default read or written here.
     */
    private static final String USER_DEFAULTS = "MRGSUserDefaults";

    private MRGS() {
    }

    /**
     * Current time in seconds since the epoch.
     */
    public static int timeUnix() {
        // Integer division drops the milliseconds, so 1500 ms gives 1.
        return (int) (System.currentTimeMillis() / 1000L);
    }

    /**
     * Lower-case hex MD5 of the UTF-8 bytes of text.
     */
    @NonNull
    public static String md5(@NonNull String text) {
        try {
            final byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            final StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Masking with 0xff turns the signed byte into 0..255, so byte -1 prints as "ff"
                // rather than "ffffffff"; %02x pads 0x0a to "0a", giving 32 characters in all.
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Each byte XOR the key's bytes in turn; {@link #decode} undoes it with the same key.
     */
    @Nullable
    public static byte[] encode(@Nullable byte[] data, @Nullable byte[] key) {
        if (data == null) {
            return null;
        }
        final byte[] result = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats by index modulo its length: with a 2-byte key, bytes 0, 2 and 4 use
            // key[0] and bytes 1 and 3 use key[1]. A null or empty key returns an unchanged copy.
            result[i] = key == null || key.length == 0 ? data[i] : (byte) (data[i] ^ key[i % key.length]);
        }
        return result;
    }

    @Nullable
    public static byte[] decode(@Nullable byte[] data, @Nullable byte[] key) {
        // XOR with the same key byte twice gives back the original byte, so decoding is the same
        // transform.
        return encode(data, key);
    }

    @NonNull
    public static String generateUniqueId() {
        // A random UUID with its four dashes removed leaves 32 hex characters.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * "k1=v1&k2=v2" in the map's order, keys and values URL-encoded; a map or list value is
     * written as its JSON text first.
     */
    @NonNull
    public static String formatForHTTP(@Nullable MRGSMap map, @Nullable Object unused) {
        if (map == null) {
            return "";
        }
        final StringBuilder result = new StringBuilder();
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            // Nested maps and lists are written as JSON text, so each travels as one encoded
            // value.
            if (value instanceof Map || value instanceof List) {
                value = MRGSJson.toJson(value).toString();
            }
            // The separator goes before every pair but the first, so no trailing '&' is left.
            if (result.length() > 0) {
                result.append('&');
            }
            // A null value becomes an empty string, so {a=null, b="x y"} gives "a=&b=x+y", since
            // URLEncoder writes spaces as '+'.
            result.append(urlEncode(String.valueOf(entry.getKey()))).append('=')
                    .append(urlEncode(value == null ? "" : String.valueOf(value)));
        }
        return result.toString();
    }

    private static String urlEncode(String text) {
        try {
            // UTF-8 is always supported; the catch only wraps the checked exception.
            return URLEncoder.encode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The stored value for key in the type of defaultValue, or defaultValue when none is stored.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getUserDefaults(@NonNull String key, T defaultValue) {
        // getAll() returns whatever type was stored, which lets the value be converted below
        // instead of read with a typed getter that throws on a type mismatch.
        final Object value = preferences().getAll().get(key);
        if (value == null) {
            return defaultValue;
        }
        // Numbers are converted to the default's number type: a stored Integer 5 read with default
        // 0L returns 5L.
        if (value instanceof Number) {
            final Number number = (Number) value;
            if (defaultValue instanceof Integer) {
                return (T) Integer.valueOf(number.intValue());
            }
            if (defaultValue instanceof Long) {
                return (T) Long.valueOf(number.longValue());
            }
            if (defaultValue instanceof Float) {
                return (T) Float.valueOf(number.floatValue());
            }
            if (defaultValue instanceof Double) {
                return (T) Double.valueOf(number.doubleValue());
            }
        }
        // A String default accepts any stored value as text, so a stored true comes back as
        // "true".
        if (defaultValue instanceof String && !(value instanceof String)) {
            return (T) String.valueOf(value);
        }
        // A value of another type than the default yields the default; with a null default, the
        // stored value is returned as it is.
        if (defaultValue != null && !defaultValue.getClass().isInstance(value)) {
            return defaultValue;
        }
        return (T) value;
    }

    /**
     * Stores value under key; a null value removes the key.
     */
    public static void setUserDefaults(@NonNull String key, @Nullable Object value) {
        final SharedPreferences.Editor editor = preferences().edit();
        if (value == null) {
            editor.remove(key);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Types without their own put call, such as Double or a map, are saved as their
            // String.valueOf text.
            editor.putString(key, String.valueOf(value));
        }
        // apply() updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    private static SharedPreferences preferences() {
        // Needs MRGService's application context; this is why the receiver sets that context
        // before storing anything.
        return MRGService.getAppContext().getSharedPreferences(USER_DEFAULTS, Context.MODE_PRIVATE);
    }
}
