package games.my.mrgs.didomi.internal

import android.os.Handler
import android.os.Looper

import games.my.mrgs.MRGSLog
import games.my.mrgs.didomi.MRGSDidomiListener

import io.didomi.sdk.Didomi
import io.didomi.sdk.events.EventListener
import io.didomi.sdk.models.UserStatus

/**
 * Runs [block] once Didomi is ready; failures are logged, never thrown.
 */
internal fun onSafeReady(didomi: Didomi, block: () -> Unit) {
    // The outer catch covers Didomi's onReady itself throwing. The inner one covers block failing
    // later, when the callback runs.
    try {
        didomi.onReady {
            try {
                block()
            } catch (e: Exception) {
                MRGSLog.error("MRGSDidomi, ready callback failed, cause: ${e.message}", e)
            }
        }
    } catch (e: Exception) {
        MRGSLog.error("MRGSDidomi#onReady failed, cause: ${e.message}", e)
    }
}

/**
 * True when consent is not required, or when the user has made a choice that enabled every
 * purpose and vendor.
 */
internal fun hasAcceptedAgreement(didomi: Didomi): Boolean {
    return try {
        // When consent is not required, the agreement counts as accepted without reading the user
        // status.
        if (!didomi.isConsentRequired) {
            return true
        }
        val status = didomi.userStatus
        // Consent still to be collected, or any disabled purpose or vendor, means not accepted.
        // Any exception above also yields false.
        !didomi.shouldConsentBeCollected()
                && status.purposes.disabled.isEmpty()
                && status.vendors.disabled.isEmpty()
    } catch (e: Exception) {
        MRGSLog.d("MRGSDidomi#hasAcceptedAgreement failed, cause: $e")
        false
    }
}

internal fun hasAcceptedPurpose(purposes: UserStatus.Ids, purpose: String): Boolean {
    // Only an explicitly enabled purpose counts; one absent from the enabled set is not accepted.
    return purposes.enabled.contains(purpose)
}

/**
 * Tells the game's listener when Didomi is ready or failed.
 */
internal class ThirdPartyLibraryInitializerAdapter(
    private val didomi: Didomi,
    private val listener: MRGSDidomiListener
) : EventListener() {

    init {
        // A listener set after Didomi became ready is told so at once.
        if (didomi.isReady) {
            listener.onReady()
        }
    }

    override fun onReady() {
        listener.onReady()
    }

    override fun onError(message: String?) {
        listener.onError(message)
    }
}

/**
 * When enabled, sets Didomi up again after it reports an error; once per error until it is ready.
 */
internal class AutoReInitializer(
    private val didomi: Didomi,
    private val reInitialize: () -> Unit
) : EventListener() {

    /**
     * Re-initialization is posted to the main looper, so it runs after the current error callback
     * has returned.
     */
    private val handler = Handler(Looper.getMainLooper())
    private var isEnabled = false
    private var isPending = false

    fun setAutoReInitializeEnabled(enabled: Boolean) {
        isEnabled = enabled
    }

    override fun onReady() {
        isPending = false
    }

    override fun onError(message: String?) {
        // isPending stays true until onReady, so errors in between queue only one
        // re-initialization. If Didomi never becomes ready, no further attempt is made.
        if (isEnabled && !isPending) {
            isPending = true
            MRGSLog.d("MRGSDidomi, re-initializing after error: $message")
            handler.post { reInitialize() }
        }
    }
}

/**
 * Logs Didomi's events, and the user's consent state each time an activity starts.
 */
internal class EventLogger(private val didomi: Didomi) : EventListener() {

    fun onStart() {
        // Logs nothing until Didomi is ready; userStatus is read only after that.
        if (didomi.isReady) {
            MRGSLog.d("MRGSDidomi status: required=${didomi.isConsentRequired}, user=${didomi.userStatus}")
        }
    }

    override fun onReady() = MRGSLog.d("MRGSDidomi event: ready")

    override fun onError(message: String?) = MRGSLog.d("MRGSDidomi event: error $message")

    override fun consentChanged() = MRGSLog.d("MRGSDidomi event: consent changed")

    override fun showNotice() = MRGSLog.d("MRGSDidomi event: notice shown")

    override fun hideNotice() = MRGSLog.d("MRGSDidomi event: notice hidden")

    override fun showPreferences() = MRGSLog.d("MRGSDidomi event: preferences shown")

    override fun hidePreferences() = MRGSLog.d("MRGSDidomi event: preferences hidden")
}
