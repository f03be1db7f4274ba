package games.my.mrgs.internal.utils;

import androidx.annotation.Nullable;

/**
 * Argument checks that throw at the caller's mistake.
 */
public final class Preconditions {
    private Preconditions() {
    }

    /**
     * @throws NullPointerException with message when reference is null.
     */
    public static <T> T checkNotNull(@Nullable T reference, String message) {
        // Returns the reference so the check can wrap an assignment, e.g. this.id =
        // checkNotNull(id, "id").
        if (reference == null) {
            throw new NullPointerException(message);
        }
        return reference;
    }

    /**
     * @throws IllegalArgumentException with message when text is null or empty.
     */
    public static String checkStringNotEmpty(@Nullable String text, String message) {
        // Whitespace counts as text: " " passes.
        if (text == null || text.isEmpty()) {
            throw new IllegalArgumentException(message);
        }
        return text;
    }
}
