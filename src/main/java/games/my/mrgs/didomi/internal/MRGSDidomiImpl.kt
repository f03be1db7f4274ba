/*
 * Wraps the Didomi SDK singleton behind the MRGSDidomi API. setup stores the application context
 * and init parameters, then initializes the SDK; an empty apiKey throws, while other failures are
 * only logged. The stored values let onReInitialize replay initialization when the
 * AutoReInitializer callback fires. Query methods catch SDK exceptions and fall back to null or
 * false. UI calls with a FragmentActivity go straight to the SDK on the UI thread, while plain
 * Activities are routed through proxy activities inside onSafeReady.
 */
package games.my.mrgs.didomi.internal

import android.app.Activity
import android.app.Application
import android.content.Context

import androidx.fragment.app.FragmentActivity

import games.my.mrgs.MRGSLog
import games.my.mrgs.didomi.MRGSDidomi
import games.my.mrgs.didomi.MRGSDidomiListener
import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity
import games.my.mrgs.utils.MRGSThreadUtil

import io.didomi.sdk.Didomi
import io.didomi.sdk.DidomiInitializeParameters
import io.didomi.sdk.functionalinterfaces.DidomiEventListener
import io.didomi.sdk.models.UserStatus

class MRGSDidomiImpl : MRGSDidomi() {

  /**
   * Shared SDK singleton, so every listener added through this class stays registered on the same
   * instance other code sees.
   */
  private val didomi = Didomi.getInstance()
  private var initializeParams: DidomiInitializeParameters? = null
  private var applicationContext: Application? = null

  private var onDidomiListener: ThirdPartyLibraryInitializerAdapter? = null

  /**
   * The callback replays setup with the last stored context and parameters.
   */
  private val autoReInitializer: AutoReInitializer = AutoReInitializer(didomi) { onReInitialize() }
  private val eventLogger = EventLogger(didomi)

  /**
   * Both internal listeners are registered at construction, before any setup call, so they are in
   * place for the first initialize.
   */
  init {
    didomi.addEventListener(autoReInitializer)
    didomi.addEventListener(eventLogger)
  }

  /**
   * If setup has never run, the !! throws NullPointerException, which the catch logs, so
   * re-initialization is skipped rather than crashing.
   */
  fun onReInitialize() {
    try {
      setupInternal(applicationContext!!, initializeParams!!)
    } catch (e: Exception) {
      MRGSLog.d("MRGSDidomi, re-initialization skipped, cause: ${e.message}")
    }
  }

  override fun setAutoReInitialize(isEnabled: Boolean) {
    MRGSLog.d("MRGSDidomi#setAutoReInitialize: $isEnabled")
    autoReInitializer.setAutoReInitializeEnabled(isEnabled)
  }

  override fun addEventListener(listener: DidomiEventListener) {
    MRGSLog.function()
    didomi.addEventListener(listener)
  }

  override fun removeEventListener(listener: DidomiEventListener) {
    MRGSLog.function()
    didomi.removeEventListener(listener)
  }

  /**
   * Unregisters the previous adapter before wrapping the new listener; passing null only
   * unregisters, leaving no adapter attached.
   */
  override fun setOnDidomiListener(listener: MRGSDidomiListener?) {
    onDidomiListener?.run {
      didomi.removeEventListener(this)
    }
    onDidomiListener = listener?.let { ThirdPartyLibraryInitializerAdapter(didomi, it) }
    onDidomiListener?.run {
      didomi.addEventListener(this)
    }
  }

  override fun getUserStatus(): UserStatus? {
    MRGSLog.function()
    return try {
      return didomi.userStatus
    } catch (e: Exception) {
      MRGSLog.d("MRGSDidomi#getUserStatus failed, cause: $e")
      null
    }
  }

  override fun isConsentRequired(): Boolean {
    MRGSLog.function()
    return try {
      didomi.isConsentRequired
    } catch (e: Exception) {
      MRGSLog.d("MRGSDidomi#isConsentRequired failed, cause: $e")
      false
    }
  }

  override fun shouldUserStatusBeCollected(): Boolean {
    MRGSLog.function()
    return try {
      didomi.shouldUserStatusBeCollected()
    } catch (e: Exception) {
      MRGSLog.d("MRGSDidomi#shouldUserStatusBeCollected failed, cause: $e")
      false
    }
  }

  /**
   * Returns true whenever consent is not required; otherwise the result depends on the "cookies"
   * purpose, and any SDK exception yields false.
   */
  override fun hasAcceptedAdvertising(): Boolean {
    MRGSLog.function()
    if (!isConsentRequired()) {
      // if consent is not required then it is accepted
      return true
    }
    return try {
      hasAcceptedPurpose(didomi.userStatus.purposes, "cookies")
    } catch (e: Exception) {
      MRGSLog.d("MRGSDidomi#hasAcceptedAdvertising failed, cause: $e")
      false
    }
  }

  /**
   * Needs advertising acceptance plus both profiling purposes; an exception from any of these
   * checks yields false.
   */
  override fun hasAcceptedPersonalizedAdvertising(): Boolean {
    MRGSLog.function()
    if (!isConsentRequired()) {
      // if consent is not required then it is accepted
      return true
    }
    return try {
      val purposes = didomi.userStatus.purposes
      hasAcceptedAdvertising()
          && hasAcceptedPurpose(purposes, "create_ads_profile")
          && hasAcceptedPurpose(purposes, "select_personalized_ads")
    } catch (e: Exception) {
      MRGSLog.d("MRGSDidomi#hasAcceptedPersonalizedAdvertising failed, cause: $e")
      false
    }
  }

  override fun hasAcceptedAgreement(): Boolean {
    MRGSLog.function()
    return hasAcceptedAgreement(didomi)
  }

  override fun setup(context: Context, apiKey: String) {
    MRGSLog.function()
    // Only this case throws to the caller; initialization errors further down are logged instead.
    if (apiKey.isEmpty()) {
      throw IllegalArgumentException("Didomi apiKey cannot be null or empty.")
    }
    setup(context, DidomiInitializeParameters(apiKey))
  }

  override fun setup(context: Context, params: DidomiInitializeParameters) {
    MRGSLog.function()
    // Only the first context's application context is kept; later calls reuse it whatever context
    // they pass.
    if (applicationContext == null) {
      applicationContext = context.applicationContext as Application
    }
    // Overwritten on every call, so a re-initialization uses the most recent parameters.
    initializeParams = params
    setupInternal(
      application = applicationContext!!,
      params = params
    )
  }

  /**
   * Exceptions from initialize are logged and swallowed, so callers return normally even when the
   * SDK failed to start.
   */
  fun setupInternal(application: Application, params: DidomiInitializeParameters) {
    try {
      MRGSLog.d("MRGSDidomi, Starting initialization")
      didomi.initialize(application, params)
    } catch (e: Exception) {
      MRGSLog.error("MRGSDidomi, Couldn't initialize Didomi cause: ${e.message}", e)
    }
  }

  override fun showNotice(activity: FragmentActivity) {
    MRGSLog.function()
    // setupUI runs on the UI thread; its failures are logged, not rethrown.
    MRGSThreadUtil.runOnUiThread {
      try {
        didomi.setupUI(activity)
      } catch (e: Exception) {
        MRGSLog.error("MRGSDidomi#showNotice failed, cause: ${e.message}", e)
      }
    }
  }

  override fun showNotice(activity: Activity) {
    MRGSLog.function()
    // FragmentActivity takes the direct SDK path; other activities get the proxy notice only if
    // shouldConsentBeCollected is true at that moment.
    if (activity is FragmentActivity) {
      showNotice(activity)
    } else {
      onSafeReady(didomi) {
        if (didomi.shouldConsentBeCollected()) {
          ProxyNoticeActivity.start(activity)
        }
      }
    }
  }

  override fun showPreferences(activity: FragmentActivity) {
    MRGSLog.function()
    showPreferences(activity, null)
  }

  override fun showPreferences(activity: Activity) {
    MRGSLog.function()
    showPreferences(activity, null)
  }

  override fun showPreferences(activity: FragmentActivity, views: Views?) {
    MRGSLog.function()
    onSafeReady(didomi) {
      MRGSThreadUtil.runOnUiThread {
        try {
          // A null views argument passes null through to the SDK.
          didomi.showPreferences(activity, views?.originalView)
        } catch (e: Exception) {
          MRGSLog.error("MRGSDidomi#showPreferences failed, cause: ${e.message}", e)
        }
      }
    }
  }

  override fun showPreferences(activity: Activity, views: Views?) {
    MRGSLog.function()
    if (activity is FragmentActivity) {
      showPreferences(activity, views)
    } else {
      onSafeReady(didomi) {
        // Non-fragment activities cannot host the SDK's UI directly, so a proxy activity is
        // started with the same optional view.
        ProxyPreferenceActivity.start(activity, views?.originalView)
      }
    }
  }

  /**
   * Only forwards to the event logger; the caller decides when this runs.
   */
  fun onStart() {
    eventLogger.onStart()
  }
}
