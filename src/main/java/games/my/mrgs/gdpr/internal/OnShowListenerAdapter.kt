package games.my.mrgs.gdpr.internal

import games.my.mrgs.MRGSError
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDRPShowResult

/**
 * Passes show results on to a legacy delegate: every result counts as accepted (with the stored
 * advertising choice), every error as an error showing the agreement.
 */
internal class OnShowListenerAdapter(private val delegate: MRGSGDPR.MRGSGDPRDelegate) : MRGSGDPR.OnShowListener {

    override fun onAgreementAccepted(result: MRGSGDRPShowResult) {
        // A result with no stored agreement is still reported as accepted, without advertising.
        delegate.userHasAcceptedGDPR(result.acceptedAgreement?.isAdvertisingAccepted ?: false)
    }

    override fun onAgreementError(error: MRGSError) {
        delegate.errorShowingAgreement()
    }
}
