package games.my.mrgs.internal.functions;

/**
 * Supplies a value on demand.
 */
public interface Provider<T> {
    /**
     * Returns the value at the time of the call, not when the provider is handed over.
     */
    T get();
}
