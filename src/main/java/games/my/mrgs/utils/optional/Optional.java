/*
 * A holder for one value or none, where null stands for absence. Every method tests the value
 * against null, so ofNullable(null) and empty() behave alike. Callers build an instance with of,
 * ofNullable or empty. They read it back through get, orElse, ifPresent or map.
 */
package games.my.mrgs.utils.optional;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.NoSuchElementException;

/**
 * A value that may be absent.
 */
public final class Optional<T> {
    /**
     * One shared empty instance. empty() casts it to any element type, which holds because it
     * carries no value.
     */
    private static final Optional<?> EMPTY = new Optional<>(null);

    private final T value;

    public interface Function<T, R> {
        R apply(T value);
    }

    private Optional(T value) {
        this.value = value;
    }

    @SuppressWarnings("unchecked")
    @NonNull
    public static <T> Optional<T> empty() {
        return (Optional<T>) EMPTY;
    }

    /**
     * @throws NullPointerException when value is null.
     */
    @NonNull
    public static <T> Optional<T> of(@NonNull T value) {
        // Unlike ofNullable, a null here is rejected at once instead of producing an empty holder.
        if (value == null) {
            throw new NullPointerException("Optional.of(null)");
        }
        return new Optional<>(value);
    }

    @NonNull
    public static <T> Optional<T> ofNullable(@Nullable T value) {
        return value == null ? empty() : new Optional<>(value);
    }

    /**
     * @throws NoSuchElementException when there is no value.
     */
    @NonNull
    public T get() {
        if (value == null) {
            throw new NoSuchElementException("No value present");
        }
        return value;
    }

    public boolean isPresent() {
        return value != null;
    }

    public void ifPresent(@NonNull Consumer<? super T> consumer) {
        if (value != null) {
            consumer.accept(value);
        }
    }

    public T orElse(T other) {
        return value != null ? value : other;
    }

    @NonNull
    public <R> Optional<R> map(@NonNull Function<? super T, ? extends R> mapper) {
        // The mapper is not called when the value is absent. When the mapper returns null, the
        // result is empty rather than a holder of null.
        return value == null ? Optional.<R>empty() : Optional.<R>ofNullable(mapper.apply(value));
    }

    @Override
    public boolean equals(Object other) {
        // Two empty holders are equal, and a present value defers to its own equals. hashCode
        // gives 0 for empty to stay consistent with this.
        return other instanceof Optional && (value == null ? ((Optional<?>) other).value == null : value.equals(((Optional<?>) other).value));
    }

    @Override
    public int hashCode() {
        return value != null ? value.hashCode() : 0;
    }

    @NonNull
    @Override
    public String toString() {
        return value != null ? "Optional[" + value + "]" : "Optional.empty";
    }
}
