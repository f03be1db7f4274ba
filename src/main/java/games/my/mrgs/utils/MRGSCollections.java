/*
 * Linear search over a collection that may be null, with the match rule supplied as a Matcher so
 * that items can be compared with keys of another type.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.optional.Optional;

import java.util.Collection;

public final class MRGSCollections {
    public interface Matcher<T, K> {
        boolean matches(T item, K key);
    }

    private MRGSCollections() {
    }

    /**
     * The first item that matches key, if any.
     */
    @NonNull
    public static <T, K> Optional<T> find(@Nullable Collection<T> items, K key, @NonNull Matcher<T, K> matcher) {
        if (items != null) {
            // The search stops at the first match in iteration order; a null or empty collection
            // gives Optional.empty().
            for (T item : items) {
                if (matcher.matches(item, key)) {
                    return Optional.ofNullable(item);
                }
            }
        }
        return Optional.empty();
    }
}
