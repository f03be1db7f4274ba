package games.my.mrgs.gdpr;

/**
 * Why the agreement should be shown; NONE means it need not be.
 */
public enum MRGSGDPRShowReason {
    NONE,
    INITIAL,
    VERSION_UPDATE,
    /**
     * With no custom file set, it uses the same default update page as VERSION_UPDATE.
     */
    PUBLISHER_UPDATE
}
