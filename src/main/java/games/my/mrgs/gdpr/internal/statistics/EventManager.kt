/*
 * Declares the single call used to report that an agreement was accepted.
 */
package games.my.mrgs.gdpr.internal.statistics

/**
 * Reports agreement events.
 */
interface EventManager {

    fun sendAcceptAgreementEvent(projectId: String, version: Int, country: String?, withAdvertising: Boolean)
}
