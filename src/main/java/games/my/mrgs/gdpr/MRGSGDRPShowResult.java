package games.my.mrgs.gdpr;

/**
 * Outcome of a show call that did not fail.
 */
public interface MRGSGDRPShowResult {

    /**
     * NO_AGREEMENT_UPDATES and NOT_COMPLIANT are not failures either, so legacy delegates report
     * them as accepted.
     */
    enum Reason {
        NO_AGREEMENT_UPDATES,
        NOT_COMPLIANT,
        AGREEMENT_ACCEPTED
    }

    Reason getReason();

    /**
     * The agreement stored by this call, or null when nothing was accepted.
     */
    MRGSGDPRAcceptedAgreement getAcceptedAgreement();
}
