/*
 * Reads an int from an MRGSMap, accepting either a number or numeric text.
 */
package games.my.mrgs.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSMap;

public final class MapUtils {
    private MapUtils() {
    }

    /**
     * The value for key as an int (numbers and numeric text), else defaultValue.
     */
    public static int get(@Nullable MRGSMap map, String key, int defaultValue) {
        // A null map or missing key falls through to defaultValue.
        final Object value = map != null ? map.get(key) : null;
        if (value instanceof Number) {
            // Narrowed by intValue, so 3.9 gives 3.
            return ((Number) value).intValue();
        }
        if (value instanceof String) {
            try {
                // Trimmed first, so " 42 " gives 42; "4.2" or blank text give defaultValue.
                return Integer.parseInt(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }
}
