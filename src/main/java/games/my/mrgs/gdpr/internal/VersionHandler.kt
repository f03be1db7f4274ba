/*
 * Persists GDPR agreement state in a private SharedPreferences file: the server agreement version,
 * its time and the last compliance JSON, plus the version and publisher the user agreed to and
 * whether advertising was accepted. Each getter opens the preferences afresh and falls back to a
 * default when a key is absent. Setters write several keys in one edit block so they are applied
 * together. reset clears every key, after which getAgreedVersion returns
 * NO_ACCEPTED_AGREEMENT_VERSION again.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.content.SharedPreferences
import android.util.Log
import androidx.core.content.edit
import org.json.JSONException
import org.json.JSONObject

/**
 * Returned by getAgreedVersion when the user has never stored an agreed version.
 */
const val NO_ACCEPTED_AGREEMENT_VERSION = -1
/**
 * Server agreement version assumed when setAgreementVersion has never been called.
 */
const val DEFAULT_AGREEMENT_VERSION = 1

private const val PREFS_NAME = "mrgsgdpr"

private const val KEY_AGREEMENT_VERSION = "ServerVersion"

private const val DEFAULT_AGREEMENT_TIME = 0L
private const val KEY_AGREEMENT_TIME = "ServerTime"
private const val KEY_AGREED_VERSION = "version"
private const val KEY_AGREED_PUBLISHER = "publisher"
private const val KEY_ADVERTISING = "advertising"
private const val KEY_LATEST_COMPLIANCE = "latest_compliance"

internal class VersionHandler {

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Returns the compliance saved by setAgreementVersion. A missing key or an empty string gives
     * null, and malformed JSON is logged and also gives null instead of throwing.
     */
    fun getLatestCompliance(context: Context): ComplianceInfo? {
        return try {
            getPrefs(context).getString(KEY_LATEST_COMPLIANCE, null)?.let { json ->
                if (json.isNotEmpty()) {
                    ComplianceInfo(JSONObject(json))
                } else {
                    null
                }
            }
        } catch (e: JSONException) {
            Log.e("MRGSGDPR", "Couldn't read latest compliance")
            null
        }
    }

    fun getAgreementVersion(context: Context): Int =
        getPrefs(context).getInt(KEY_AGREEMENT_VERSION, DEFAULT_AGREEMENT_VERSION)

    /**
     * Stores version, time and the full compliance JSON in one edit, so getLatestCompliance,
     * getAgreementVersion and getAgreementTime read matching values.
     */
    fun setAgreementVersion(context: Context, compliance: ComplianceInfo) {
        getPrefs(context).edit {
            putInt(KEY_AGREEMENT_VERSION, compliance.agreementVersion)
            putLong(KEY_AGREEMENT_TIME, compliance.agreementTime)
            putString(KEY_LATEST_COMPLIANCE, compliance.originalJson.toString())
        }
    }

    /**
     * If the stored value is an Int, getLong throws a ClassCastException. The fallback then reads
     * it as an Int and widens it, and any further failure yields 0.
     */
    fun getAgreementTime(context: Context): Long = try {
        getPrefs(context).getLong(KEY_AGREEMENT_TIME, DEFAULT_AGREEMENT_TIME)
    } catch (e: Exception) {
        try {
            getPrefs(context).getInt(KEY_AGREEMENT_TIME, 0).toLong()
        } catch (e: Exception) {
            0L
        }
    }

    fun getAgreedVersion(context: Context): Int =
        getPrefs(context).getInt(KEY_AGREED_VERSION, NO_ACCEPTED_AGREEMENT_VERSION)

    fun getAgreedPublisher(context: Context): String =
        getPrefs(context).getString(KEY_AGREED_PUBLISHER, "").orEmpty()

    /**
     * Only the version is always written. A null withAdvertising or publisher leaves the
     * previously stored value untouched, so a stale advertising flag can survive a new version.
     */
    fun setAgreedVersion(
        context: Context,
        version: Int,
        publisher: String?,
        withAdvertising: Boolean? = null
    ) {
        getPrefs(context).edit {
            putInt(KEY_AGREED_VERSION, version)
            withAdvertising?.let { putBoolean(KEY_ADVERTISING, withAdvertising) }
            publisher?.let { putString(KEY_AGREED_PUBLISHER, publisher) }
        }
    }

    fun isAdvertisingAccepted(context: Context): Boolean {
        return getPrefs(context).getBoolean(KEY_ADVERTISING, false)
    }

    fun reset(context: Context) {
        getPrefs(context).edit {
            clear()
        }
    }
}
