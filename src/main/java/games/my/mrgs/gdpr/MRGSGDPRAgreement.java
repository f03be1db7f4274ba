package games.my.mrgs.gdpr;

/**
 * The agreement currently offered by the server.
 */
public interface MRGSGDPRAgreement {

    int getVersion();

    /**
     * Null when the compliance answer has no publisher or an empty one.
     */
    String getPublisher();
}
