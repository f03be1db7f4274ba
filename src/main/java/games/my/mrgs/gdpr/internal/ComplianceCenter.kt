/*
 * Holds the current GDPR compliance info and the user's accepted-agreement state, and decides
 * whether a new agreement must be shown. Compliance is read from complianceInfo in memory, falling
 * back to the copy stored by VersionHandler. update fetches it over HTTP on a background thread.
 * onUpdated then stores it, caches newer versions, may auto-accept, and notifies the callback and
 * listeners on the UI thread. Acceptance goes through setAgreedVersion, which persists via
 * VersionHandler; acceptCurrentAgreement also sends an accept event through EventManager.
 */
package games.my.mrgs.gdpr.internal

import android.content.Context
import android.util.Log

import games.my.mrgs.MRGService
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.internal.statistics.EventManager
import games.my.mrgs.internal.MRGSIDCache
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.utils.MRGSThreadUtil

import java.io.IOException
import java.util.Locale
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.Lock
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONObject

/**
 * The default client has 5-second connect and read timeouts. update builds a derived client per
 * call that adds a retry interceptor.
 */
internal class ComplianceCenter @JvmOverloads constructor(
    private val versionHandler: VersionHandler,
    private val eventManager: EventManager,
    private val httpClient: RestClient = RestClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5, TimeUnit.SECONDS)
        .build(),
) {
    /**
     * Volatile so that readers outside the lock see the value that onUpdated sets on the
     * background thread. Only onUpdated assigns it.
     */
    @Volatile
    var complianceInfo: ComplianceInfo? = null
        private set

    fun getLatestComplianceInfo(context: Context) : ComplianceInfo? {
        return complianceInfo ?: versionHandler.getLatestCompliance(context)
    }

    fun getAgreementVersion(context: Context): Int {
        return complianceInfo?.agreementVersion ?: versionHandler.getAgreementVersion(context)
    }

    fun getAgreementTime(context: Context): Long {
        return complianceInfo?.agreementTime ?: versionHandler.getAgreementTime(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        // With no compliance in memory or storage, an Agreement is built from an empty JSON object
        // rather than returning null.
        val info = getLatestComplianceInfo(context) ?: ComplianceInfo(JSONObject())
        return Agreement(info)
    }

    /**
     * The available version must be strictly greater: agreed 2 with available 3 gives true, while
     * agreed 3 with available 3 gives false.
     */
    fun hasNewAgreementVersion(context: Context): Boolean {
        val agreedVersion = getAgreedVersion(context)
        val agreementVersion = getAgreementVersion(context)
        Log.w("MRGSGDPR", "hasNewAgreementVersion - agreedVersion: ${agreedVersion}, agreementVersion: ${agreementVersion}")
        return agreementVersion > agreedVersion
    }

    /**
     * All three must hold: the publisher agreement version is newer than the agreed version, the
     * publisher differs from the agreed one, and the agreed version is not 1. For example, agreed
     * 2 with publisherAgreementVersion 3 and a changed publisher gives true; agreed 1 always gives
     * false.
     */
    fun hasNewPublisher(context: Context): Boolean {
        if (!hasAgreementAcceptedAtLeastOnce(context)) {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: user has never accepted agreements")
            return false
        }
        val currentCompliance = getLatestComplianceInfo(context) ?: run {
            Log.d("MRGSGDPR", "#hasNewPublisher return false, cause: compliance is null.")
            return false;
        }
        Log.d("MRGSGDPR", "#hasNewPublisher current compliance: $currentCompliance")
        val agreedVersion = getAgreedVersion(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedVersion: $agreedVersion")
        val agreedPublisher = getAgreedPublisher(context)
        Log.d("MRGSGDPR", "#hasNewPublisher agreedPublisher: $agreedPublisher")
        var returnValue = false
        if (currentCompliance.publisherAgreementVersion > agreedVersion
            && currentCompliance.publisher != agreedPublisher
            && agreedVersion != 1
        ) {
            returnValue = true
        }
        Log.d("MRGSGDPR", "#hasNewPublisher return: $returnValue")
        return returnValue
    }

    fun getAgreedVersion(context: Context): Int {
        return versionHandler.getAgreedVersion(context)
    }

    fun getAgreedPublisher(context: Context): String? {
        return versionHandler.getAgreedPublisher(context)
    }

    /**
     * Returns null while nothing has been accepted. Otherwise it combines the stored time,
     * advertising consent, publisher and GDPR hash, generating the hash when none is cached.
     */
    fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        val agreedVersion = getAgreedVersion(context)
        if (agreedVersion == NO_ACCEPTED_AGREEMENT_VERSION) {
            return null
        }
        val agreementTime = getAgreementTime(context)
        val isAdvertisingAccepted = isAdvertisingAccepted(context)
        val agreedPublisher = getAgreedPublisher(context)
        val gdprHash = MRGSIDCache.getGDPRHash().orElse(MRGSIDCache.generateGDRPHash())
        return AcceptedAgreement(agreedVersion, agreementTime, isAdvertisingAccepted, agreedPublisher, gdprHash)
    }

    fun isAdvertisingAccepted(context: Context): Boolean {
        return versionHandler.isAdvertisingAccepted(context)
    }

    /**
     * Agreed versions of 1 or more count as an acceptance.
     */
    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        return getAgreedVersion(context) >= 1
    }

    fun setAgreedVersion(context: Context, version: Int, publisher: String?, withAdvertising: Boolean? = null) {
        // Read before saving so the check sees the state from before this acceptance.
        val previousAgreement = getAcceptedAgreement(context)
        Log.d("MRGSGDPR", "#setAgreedVersion previous accepted agreement: $previousAgreement")
        // A first-ever acceptance of version 1 enables auto-accept
        // for the next compliance received in onUpdated.
        if (previousAgreement == null && version == 1) {
            isAutoAcceptEnabled.set(true)
        }
        versionHandler.setAgreedVersion(context, version, publisher, withAdvertising)
        Log.d("MRGSGDPR", "#setAgreedVersion new accepted agreement: ${getAcceptedAgreement(context)}")
    }

    fun acceptCurrentAgreement(context: Context, projectId: String, withAdvertising: Boolean) {
        // Nothing is stored or sent unless a version newer than the agreed one exists.
        if (!hasNewAgreementVersion(context)) {
            Log.d("MRGSGDPR", "#acceptCurrentAgreement skipped, cause agreement already accepted")
            return
        }
        val agreementVersion = getAgreementVersion(context)
        val complianceInfo = getLatestComplianceInfo(context)
        val publisher = complianceInfo?.publisher
        // Falls back to the device locale's country when there is no compliance or it has no
        // country.
        val country = complianceInfo?.country ?: Locale.getDefault().country
        setAgreedVersion(context, agreementVersion, publisher, withAdvertising)
        eventManager.sendAcceptAgreementEvent(projectId, agreementVersion, country, withAdvertising)
    }

    private val lock: Lock = ReentrantLock()
    private val listeners: MutableList<Function2<ComplianceInfo?, Exception?, Unit>> = ArrayList()
    /**
     * Set by a first-ever acceptance of version 1 and consumed once in onUpdated.
     */
    var isAutoAcceptEnabled = AtomicBoolean(false)

    /**
     * A listener added after compliance has arrived is invoked at once on the caller's thread, and
     * it is also kept for later updates.
     */
    fun addOnUpdateComplianceListener(listener: Function2<ComplianceInfo?, Exception?, Unit>) {
        listeners.add(listener)
        if (complianceInfo != null) {
            listener.invoke(complianceInfo, null)
        }
    }

    fun removeOnUpdateConfigListener(listener: Function2<ComplianceInfo?, Exception?, Unit>): Boolean {
        return listeners.remove(listener)
    }

    fun reset(context: Context) {
        versionHandler.reset(context)
    }

    /**
     * When compliance is already in memory, the callback runs synchronously on the caller's
     * thread. Otherwise the work moves to the background and results are delivered on the UI
     * thread.
     */
    fun update(context: Context, projectId: String, attempts: Int = 0, callback: Function2<ComplianceInfo?, Exception?, Unit>? = null) {
        if (complianceInfo != null) {
            callback?.invoke(complianceInfo, null)
            return
        }
        MRGSThreadUtil.invokeInBackground {
            var exception: Exception? = null
            try {
                // The lock makes concurrent fetches run one at a time. Re-checking complianceInfo
                // inside it lets a caller that waited reuse the first result instead of fetching
                // again.
                lock.lock()
                if (complianceInfo == null) {
                    val service = MRGService.getInstance() as MRGServiceImpl
                    // The retry interceptor configured with attempts is added only to the client
                    // derived for this call.
                    val client = httpClient.newBuilder()
                        .addInterceptor(RetryRequestInterceptor(attempts))
                        .build()
                    val request = HttpRequest.Builder()
                        .url(service.host.complianceInfo(projectId))
                        .get()
                        .build()
                    val response = client.newCall(request).execute()
                    // A non-success code, an empty body, JSON without "response" or any other
                    // failure all land in the catch below.
                    if (!response.isSuccessful) {
                        throw IOException("Couldn't get success response: ${response.code()}")
                    }
                    val body = response.body()
                    if (body.isNullOrEmpty()) {
                        throw IOException("Response is null")
                    }
                    val compliance = JSONObject(body).getJSONObject("response")
                    onUpdated(context, projectId, ComplianceInfo(compliance), callback)
                } else {
                    MRGSThreadUtil.runOnUiThread {
                        callback?.invoke(complianceInfo, null)
                    }
                }
            } catch (e: Exception) {
                // A failure reaches both the callback and every listener, with null compliance.
                exception = e
                Log.e("MRGSGDPR", "#update failed, cause: $e")
                MRGSThreadUtil.runOnUiThread {
                    callback?.invoke(null, exception)
                    // Iterates over a copy, so listeners that add or remove listeners during the
                    // call do not disturb the loop.
                    ArrayList(listeners).forEach {
                        it.invoke(null, exception)
                    }
                }
            } finally {
                // Released in finally so a failure cannot leave later updates blocked.
                lock.unlock()
            }

        }
    }

    /**
     * Called from update's background thread while the lock is held.
     */
    fun onUpdated(context: Context, projectId: String, compliance: ComplianceInfo, callback: Function2<ComplianceInfo?, Exception?, Unit>?) {
        // Set before anything else so the listeners see the new compliance.
        complianceInfo = compliance
        Log.d("MRGSGDPR", "#onUpdated received a new compliance: $complianceInfo")
        // Stored only when it is not older than the cached version; an equal version also
        // overwrites, such as cached 3 with new 3.
        if (compliance.agreementVersion >= versionHandler.getAgreementVersion(context)) {
            Log.d("MRGSGDPR", "Cached a new agreement")
            versionHandler.setAgreementVersion(context, compliance)
        }
        // The flag is cleared first, so this happens once. It accepts the newly received version
        // with the user's existing advertising choice and sends the accept event, without the
        // newer-version check that acceptCurrentAgreement makes.
        if (isAutoAcceptEnabled.get() && hasAgreementAcceptedAtLeastOnce(context)) {
            isAutoAcceptEnabled.set(false)
            Log.d("MRGSGDPR", "First run, auto accept new version: $compliance")
            val agreementVersion = compliance.agreementVersion
            val publisher = compliance.publisher
            val country = compliance.country
            val isAdvertisingAccepted = isAdvertisingAccepted(context)
            setAgreedVersion(context, agreementVersion, publisher, isAdvertisingAccepted)
            eventManager.sendAcceptAgreementEvent(projectId, agreementVersion, country, isAdvertisingAccepted)
        }
        // Notify the callback and the listeners on the UI thread
        MRGSThreadUtil.runOnUiThread {
            callback?.invoke(complianceInfo, null)
            ArrayList(listeners).forEach {
                it.invoke(complianceInfo, null)
            }
        }
    }
}
