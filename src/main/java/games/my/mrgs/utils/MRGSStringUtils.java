/*
 * Null-tolerant emptiness checks, and masking of secrets before they are written to logs.
 */
package games.my.mrgs.utils;

import androidx.annotation.Nullable;

public final class MRGSStringUtils {
    private MRGSStringUtils() {
    }

    public static boolean isEmpty(@Nullable String text) {
        return text == null || text.length() == 0;
    }

    public static boolean isNotEmpty(@Nullable String text) {
        return !isEmpty(text);
    }

    /**
     * A secret for logs: its first and last two characters, the rest masked.
     */
    @Nullable
    public static String cutCredentials(@Nullable String secret) {
        if (secret == null) {
            return null;
        }
        // At four characters or fewer, showing two from each end would reveal the whole secret, so
        // all of it is masked.
        if (secret.length() <= 4) {
            return "****";
        }
        // For "abcdef" this gives "ab****ef". The mask is always four stars, whatever the length
        // hidden.
        return secret.substring(0, 2) + "****" + secret.substring(secret.length() - 2);
    }
}
