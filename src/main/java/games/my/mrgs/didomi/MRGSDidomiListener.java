package games.my.mrgs.didomi;

/**
 * Tells when the Didomi SDK has loaded, or why it could not.
 */
public interface MRGSDidomiListener {

    void onReady();

    /**
     * message is passed on as Didomi gives it and may be null.
     */
    void onError(String message);
}
