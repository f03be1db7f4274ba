/*
 * Reads the server's compliance JSON once, at construction, into typed read-only fields, each with
 * a default for a missing key. It also adapts the data to the public agreement interfaces.
 * Agreement exposes the current version and publisher of a ComplianceInfo. AcceptedAgreement holds
 * the stored values of an accepted agreement. ShowResult pairs a show reason with an optional
 * accepted agreement.
 */
package games.my.mrgs.gdpr.internal

import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDRPShowResult

import org.json.JSONObject

/**
 * The server's compliance answer for a project: whether the user falls under GDPR/PIPA, the
 * current agreement version and time, and the publisher.
 */
class ComplianceInfo(val originalJson: JSONObject) {
    /**
     * A missing key counts as under GDPR, while a missing PIPA key counts as not under PIPA.
     */
    val isUnderGDPR: Boolean = originalJson.optBoolean("isUnderGDPR", true)
    val isUnderPIPA: Boolean = originalJson.optBoolean("isUnderPIPA", false)
    /**
     * A missing key or empty string becomes null, so callers test for null only.
     */
    val publisher: String? = originalJson.optString("publisher").ifEmpty { null }
    val country: String? = originalJson.optString("country").ifEmpty { null }
    val agreementVersion: Int = originalJson.optInt("agreementVersion", DEFAULT_AGREEMENT_VERSION)
    val agreementTime: Long = originalJson.optLong("agreementTime", 0L)
    /**
     * 0 when absent.
     */
    val publisherAgreementVersion: Int = originalJson.optInt("publisherAgreementVersion", 0)

    override fun toString(): String = "ComplianceInfo($originalJson)"
}

/**
 * Reads through to the wrapped info, so it always reflects that one compliance answer.
 */
internal class Agreement(private val info: ComplianceInfo) : MRGSGDPRAgreement {
    override fun getVersion(): Int = info.agreementVersion

    override fun getPublisher(): String? = info.publisher

    override fun toString(): String = "Agreement(version=${getVersion()}, publisher=${getPublisher()})"
}

/**
 * As a data class, equals and hashCode compare all five values, including the hash.
 */
internal data class AcceptedAgreement(
    private val agreedVersion: Int,
    private val time: Long,
    private val advertising: Boolean,
    private val publisher: String?,
    private val gdprHash: String
) : MRGSGDPRAcceptedAgreement {
    override fun getVersion(): Int = agreedVersion

    override fun getTime(): Long = time

    override fun isAdvertisingAccepted(): Boolean = advertising

    override fun getPublisher(): String? = publisher

    override fun getGdprHash(): String = gdprHash
}

internal data class ShowResult @JvmOverloads constructor(
    private val reason: MRGSGDRPShowResult.Reason,
    private val acceptedAgreement: MRGSGDPRAcceptedAgreement? = null
) : MRGSGDRPShowResult {
    override fun getReason() = reason

    override fun getAcceptedAgreement() = acceptedAgreement
}
