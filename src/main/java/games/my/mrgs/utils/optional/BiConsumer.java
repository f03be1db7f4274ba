package games.my.mrgs.utils.optional;

/**
 * Takes two values.
 */
public interface BiConsumer<T, U> {
    /**
     * Both values arrive in one call; neither is checked for null here.
     */
    void accept(T first, U second);
}
