package games.my.mrgs.billing;

/**
 * Result of a product details query.
 */
public interface ProductDetailsCallback<T> {
    /**
     * Receives the result of a successful query, typed by the caller through T.
     */
    void onSuccess(T result);

    void onError(MRGSBillingError error);
}
