package games.my.mrgs.gdpr;

/**
 * The agreement the user has accepted.
 */
public interface MRGSGDPRAcceptedAgreement {

    int getVersion();

    long getTime();

    boolean isAdvertisingAccepted();

    /**
     * May be null; a stored agreement does not require a publisher.
     */
    String getPublisher();

    String getGdprHash();
}
