/*
 * Runs the GDPR consent module. It checks whether the user must see an agreement by combining
 * fresh or cached compliance info with the stored acceptance state. It shows the agreement dialog,
 * optionally after the COPPA flow, and records acceptance and statistics events. The newer API
 * requires setup first, because checkInitialization throws otherwise and projectId is read with
 * `!!`. The deprecated calls instead write projectId themselves from their appId argument. The
 * instance fields projectId, isEUOnly, localizationLanguage, defaultShowParams and onShowListener
 * are shared by every show path, so a setter call changes later shows.
 */
package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.content.Context
import android.util.Log

import games.my.mrgs.MRGSApplication
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.coppa.internal.CoppaIml
import games.my.mrgs.gdpr.MRGSGDPR
import games.my.mrgs.gdpr.MRGSGDPRAcceptedAgreement
import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason
import games.my.mrgs.gdpr.MRGSGDRPShowResult
import games.my.mrgs.gdpr.internal.statistics.GDPREventManager
import games.my.mrgs.gdpr.internal.ui.MRGSGDPRDialog
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.utils.MRGSStreamUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.BiConsumer
import games.my.mrgs.utils.optional.Consumer

import java.util.Locale
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONArray

/**
 * Every show path funnels through the private showAgreementInternal overloads. Each outcome is
 * reported to onShowListener first and then to the per-call callback, when either is set.
 */
class GDPR internal constructor(
        private val defaultShowParams: MRGSGDPRShowParams,
        private val eventManager: GDPREventManager,
        private val complianceCenter: ComplianceCenter
) : MRGSGDPR() {

    /**
     * Global listener, notified alongside any per-call callback. Setting it to null silences
     * global notifications only.
     */
    private var onShowListener: MRGSGDPR.OnShowListener? = null

    /**
     * Written by setup, by showAgreementAtActivityInternal and by setUserHasAcceptedAgreement, so
     * the latest legacy call wins. The show and accept paths read it with `!!` and throw if it was
     * never set.
     */
    private var projectId: String? = null

    /**
     * Once the legacy setter has been called, even with null, its file replaces the filename
     * passed to showAgreementAtActivity as the publisher update file.
     */
    private var wasPublisherUpdateFileCalled = false

    /**
     * True by default. When false, a user who never accepted gets INITIAL regardless of compliance
     * info.
     */
    private var isEUOnly = true

    /**
     * Read only by the legacy showAgreementAtActivity path when picking a localization. Null or
     * empty input resets it to "en".
     */
    private var localizationLanguage: String = "en"

    /**
     * Set only after the rest of setup completes, so a setup that throws part way leaves the
     * module uninitialized.
     */
    private val isInitialized = AtomicBoolean(false)

    /**
     * The public constructor builds fresh default params and a single event manager, which the
     * private constructor shares with the compliance center.
     */
    constructor() : this(
            MRGSGDPRShowParams(),
            GDPREventManager()
    )

    // The compliance center reports through the same event manager as this class.
    private constructor(defaultShowParams: MRGSGDPRShowParams, eventManager: GDPREventManager) : this(
            defaultShowParams,
            eventManager,
            ComplianceCenter(VersionHandler(), eventManager)
    )

    /**
     * Validates both credentials before the initialized check, so bad arguments throw even on a
     * repeat call. A second valid call returns early, and a different projectId is ignored. The
     * app context is set before COPPA setup and the compliance update use it.
     */
    override fun setup(context: Context, projectId: String, projectSecret: String) {
        require(!projectId.isNullOrEmpty()) { "ProjectId cannot be null or empty" }
        require(!projectSecret.isNullOrEmpty()) { "ProjectSecret cannot be null or empty" }
        if (isInitialized.get()) {
            return
        }
        this.projectId = projectId
        MRGServiceImpl.setAppContext(context)
        MRGSCOPPA.getInstance().setUp(projectId, projectSecret)
        complianceCenter.update(context, projectId)
        isInitialized.set(true)
    }

    /**
     * check throws IllegalStateException when setup has not finished.
     */
    private fun checkInitialization() {
        check(isInitialized.get()) { "Setup must be called before call this method" }
    }

    fun hasNewAgreementVersion(context: Context): Boolean {
        return complianceCenter.hasNewAgreementVersion(context)
    }

    fun hasNewPublisher(context: Context): Boolean {
        return complianceCenter.hasNewPublisher(context)
    }

    fun hasAgreementAcceptedAtLeastOnce(context: Context): Boolean {
        return complianceCenter.hasAgreementAcceptedAtLeastOnce(context)
    }

    @Deprecated("Deprecated in Java")
    override fun setPublisherUpdateFile(fileName: String?) {
        wasPublisherUpdateFileCalled = true
        // Mutates the shared defaults, so it affects every later show that uses defaultShowParams.
        defaultShowParams.publisherUpdateFile = fileName
    }

    override fun onlyEU(value: Boolean) {
        isEUOnly = value
    }

    @Deprecated("Deprecated in Java")
    override fun setDelegate(delegate: MRGSGDPR.MRGSGDPRDelegate?) {
        // Wraps the legacy delegate in an adapter; a null delegate clears the listener.
        setOnShowListener(delegate?.let { OnShowListenerAdapter(it) })
    }

    override fun setOnShowListener(listener: MRGSGDPR.OnShowListener?) {
        onShowListener = listener
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Int, green: Int, blue: Int) {
        defaultShowParams.setBackgroundColor(red, green, blue)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float) {
        // The three-float overload fixes alpha at 1f.
        defaultShowParams.setBackgroundColor(red, green, blue, 1f)
    }

    @Deprecated("Deprecated in Java")
    override fun setBackgroundColor(red: Float, green: Float, blue: Float, alpha: Float) {
        defaultShowParams.setBackgroundColor(red, green, blue, alpha)
    }

    @Deprecated("Deprecated in Java")
    override fun setUseWebViewForExternalLinks(value: Boolean) {
        defaultShowParams.setUseWebViewForExternalLinks(value)
    }

    @Deprecated("Deprecated in Java")
    override fun withAdvertising(value: Boolean) {
        defaultShowParams.withAdvertising(value)
    }

    @Deprecated("Deprecated in Java")
    override fun enableAutomaticCOPPAFlow(appId: String, appSecret: String) {
        // Turns on the COPPA step for any show that uses the default params, and sets up COPPA
        // with these credentials separately from setup.
        defaultShowParams.isAutomaticCOPPAFlowEnabled = true
        MRGSCOPPA.getInstance().setUp(appId, appSecret)
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreementTime(context: Context): Int {
        // The stored time is narrowed with toInt.
        return complianceCenter.getAgreementTime(context).toInt()
    }

    @Deprecated("Deprecated in Java")
    override fun getAgreedVersion(context: Context): Int {
        return complianceCenter.getAgreedVersion(context)
    }

    fun getAgreement(context: Context): MRGSGDPRAgreement {
        return complianceCenter.getAgreement(context)
    }

    override fun getAcceptedAgreement(context: Context): MRGSGDPRAcceptedAgreement? {
        return complianceCenter.getAcceptedAgreement(context)
    }

    @Deprecated("Deprecated in Java")
    override fun setLocalizationLanguage(language: String?) {
        localizationLanguage = if (language.isNullOrEmpty()) "en" else language
    }

    @Deprecated("Deprecated in Java")
    override fun getSupportedLocalizations(context: Context): List<String> {
        // Collects the language of each parsed localization, skipping entries whose language is
        // empty.
        val languages = mutableListOf<String>()
        getLocalizations(context).forEach {
            val language = it.language
            if (language.isNotEmpty()) {
                languages.add(language)
            }
        }
        return languages
    }

    /**
     * Parses the bundled asset as one JSON array of localization objects. A malformed entry is
     * logged and skipped, and the rest are kept. A missing or unparsable file is logged and yields
     * an empty list, so this never throws.
     */
    override fun getLocalizations(context: Context): List<MRGSGDPRLocalization> {
        val result = mutableListOf<MRGSGDPRLocalization>()
        try {
            val inputStream = context.assets.open("mrgsgdpr_langs.json")
            val json = MRGSStreamUtils.streamToString(inputStream)
            if (json.isNullOrEmpty()) {
                // error() throws IllegalStateException, which the outer catch turns into an empty
                // result.
                error("Localization json is empty.")
            }
            val jsonArray = JSONArray(json)
            val length = jsonArray.length()
            for (i in 0 until length) {
                try {
                    val localization = MRGSGDPRLocalization(jsonArray.getJSONObject(i))
                    result.add(localization)
                } catch (e: Exception) {
                    Log.e("MRGSGDPR", "Couldn't parse localization, cause: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "Couldn't open localizations: mrgsgdpr_langs.json", e)
        }
        return result
    }

    override fun openLinkInWebView(context: Context, title: String?, url: String) {
        MRGSWebViewActivity.start(context, title, url)
    }

    /**
     * Asks the compliance center to refresh and uses its result. Only when the result is null does
     * it fall back to the cached latest info. An error is only logged, so a non-null info that
     * arrives with an error is still used. The callback receives null only when both the network
     * and the cache have nothing.
     */
    fun checkCompliance(context: Context, projectId: String, callback: Consumer<ComplianceInfo?>) {
        complianceCenter.update(context, projectId) { info, e ->
            var compliance = info
            if (e != null) {
                Log.d("MRGSGDPR", "Couldn't get compliance info cause: ${e.message}", e)
            }
            if (compliance == null) {
                Log.w("MRGSGDPR", "Couldn't get compliance info from the internet. Looking for cache.")
                compliance = complianceCenter.getLatestComplianceInfo(context)
                if (compliance == null) {
                    Log.w("MRGSGDPR", "Couldn't get compliance info from the cache.")
                }
            }
            Log.d("MRGSGDPR", "#checkCompliance result: $compliance")
            callback.accept(compliance)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun checkIfUserGetsUnderGDPR(activity: Activity?, projectId: String?, callback: MRGSGDPR.MRGSGDPRAsyncStatus?) {
        // On invalid input the method only logs, and the callback is never invoked.
        MRGServiceImpl.setAppContext(activity)
        if (activity != null && !projectId.isNullOrEmpty()) {
            (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, projectId)
            callback?.let {
                checkCompliance(activity, projectId) { info ->
                    Log.d("MRGSGDPR", "#checkIfUserGetsUnderGDPR result: $info")
                    // Notify about either undefined user is under GDPR or positive value of it.
                    val isUnderGDPR = info == null || info.isUnderGDPR
                    it.onAsyncStatus(isUnderGDPR)
                }
            }
        } else {
            val message = "#checkIfUserGetsUnderGDPR failed, cause: activity - $activity, project - $projectId"
            Log.d("MRGSGDPR", message)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun shouldShowGDPR(activity: Activity, appId: String, isEUOnly: Boolean, callback: MRGSGDPR.MRGSGDPRAsyncStatus?) {
        MRGServiceImpl.setAppContext(activity)
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, appId)
        callback?.let {
            shouldShowInternal(activity, appId, isEUOnly) { reason: MRGSGDPRShowReason?, agreement: MRGSGDPRAgreement? ->
                Log.d("MRGSGDPR", "#shouldShowGDPR: reason - $reason, agreement - $agreement")
                it.onAsyncStatus(reason != MRGSGDPRShowReason.NONE)
            }
        }
    }

    override fun shouldShowAgreement(activity: Activity, callback: BiConsumer<MRGSGDPRShowReason?, MRGSGDPRAgreement?>) {
        // The precondition is checked before projectId!!, so a missing setup fails with the
        // clearer IllegalStateException.
        checkInitialization()
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, projectId!!)
        shouldShowInternal(activity, projectId!!, isEUOnly, callback)
    }

    /**
     * Decides the show reason. For an accepted user, a publisher change is checked before a
     * version change, so with both pending the reason is PUBLISHER_UPDATE. For a user who never
     * accepted, with isEUOnly true, null info counts as restricted. For example, no cache and no
     * network gives INITIAL.
     */
    private fun shouldShowInternal(context: Context, projectId: String, isEUOnly: Boolean, callback: BiConsumer<MRGSGDPRShowReason?, MRGSGDPRAgreement?>) {
        checkCompliance(context, projectId) { info: ComplianceInfo? ->
            if (complianceCenter.hasAgreementAcceptedAtLeastOnce(context)) {
                // User has already accepted agreement at least once.
                Log.d("MRGSGDPR", "#shouldShowInternal user has accepted agreement.")
                // An accepted user with no compliance info gets NONE, since no Agreement can be
                // built without info.
                if (info == null) {
                    callback.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                    return@checkCompliance
                }
                val agreement = Agreement(info)
                if (complianceCenter.hasNewPublisher(context)) {
                    // We have new publisher updates
                    Log.d("MRGSGDPR", "#shouldShowInternal return: PUBLISHER_UPDATE, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.PUBLISHER_UPDATE, agreement)
                } else if (complianceCenter.hasNewAgreementVersion(context)) {
                    // We have new version of agreement.
                    callback.accept(MRGSGDPRShowReason.VERSION_UPDATE, agreement)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: VERSION_UPDATE, agreement: $agreement")
                } else {
                    // No need to show anything
                    callback.accept(MRGSGDPRShowReason.NONE, null)
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE")
                }
            } else {
                // User has never accepted any agreement.
                Log.d("MRGSGDPR", "#shouldShowInternal user has never accepted agreements.")
                // For a user who never accepted, the agreement comes from the compliance center
                // rather than from info, so it exists even when info is null.
                val agreement = complianceCenter.getAgreement(context)
                if (!isEUOnly) {
                    // User get notified without any compliance info.
                    Log.d("MRGSGDPR", "#shouldShowInternal with ignore EU return: INITIAL, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else if (info == null || info.isUnderGDPR || info.isUnderPIPA) {
                    // User is under the GDPR restrictions.
                    Log.d("MRGSGDPR", "#shouldShowInternal under GDPR return: INITIAL, agreement: $agreement")
                    callback.accept(MRGSGDPRShowReason.INITIAL, agreement)
                } else {
                    // Compliance info is actual and user is not under restrictions.
                    // No need to show anything
                    Log.d("MRGSGDPR", "#shouldShowInternal return: NONE, agreement: $agreement")
                    // This NONE still carries the agreement, unlike the NONE returned for accepted
                    // users.
                    callback.accept(MRGSGDPRShowReason.NONE, agreement)
                }
            }
        }
    }

    @Deprecated("Deprecated in Java")
    override fun showDefaultAgreementAtActivity(activity: Activity?, appId: String) {
        // A null activity is reported only to the listener. No dialog or COPPA flow starts.
        if (activity == null) {
            val message = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $message")
            onShowListener?.onAgreementError(MRGSError(-1, message));
            return
        }
        MRGServiceImpl.setAppContext(activity)
        // Passes an empty filename, which becomes the initial and update file and, unless the
        // legacy setter was called, the publisher file.
        showAgreementAtActivity(activity, appId, "")
    }

    @Deprecated("Deprecated in Java")
    override fun showAgreementAtActivity(activity: Activity, appId: String, filePath: String) {
        MRGServiceImpl.setAppContext(activity)
        // Everything runs on the UI thread. When COPPA is enabled, the agreement follows only
        // after a COPPA result without error. A COPPA error ends the flow and is reported to the
        // listener only.
        MRGSThreadUtil.runOnUiThread(Runnable {
            if (defaultShowParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, e: MRGSError? ->
                    if (null == e) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementAtActivityInternal(activity, appId, filePath)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $e")
                        onShowListener?.onAgreementError(e);
                    }
                }
            } else {
                showAgreementAtActivityInternal(activity, appId, filePath)
            }
        })
    }

    private fun showAgreementAtActivityInternal(activity: Activity?, appId: String, filename: String) {
        // Overwrites projectId with appId before anything else, because the later stages read
        // projectId with `!!`.
        projectId = appId
        if (activity == null) {
            val message = "Activity cannot be null"
            Log.e("MRGSGDPR", "showDefaultAgreementAtActivity failed, cause: $message")
            onShowListener?.onAgreementError(MRGSError(-1, message));
            return
        }
        (MRGSCCPA.getInstance(activity) as MRGSCCPAImpl).fetchCountyIfNeeded(activity, appId)
        // Chooses localizationLanguage, falls back to "en", and ends at null if neither exists.
        // When the asset has duplicate languages, the later entry wins in the map.
        val localizations = getLocalizations(activity)
        val localizationMap = mutableMapOf<String, MRGSGDPRLocalization>()
        localizations.forEach { localizationMap[it.language] = it }
        var localization = localizationMap[localizationLanguage]
        if (null == localization) {
            localization = localizationMap["en"]
        }
        // Works on a copy so the per-call file names do not leak into the shared defaults.
        val params = defaultShowParams.copy()
        params.initialAgreementFile = filename
        params.updateAgreementFile = filename
        params.publisherUpdateFile = if (wasPublisherUpdateFileCalled) {
            defaultShowParams.publisherUpdateFile
        } else {
            filename
        }
        params.localization = localization
        showAgreementInternal(activity, params)
    }

    override fun showAgreement(activity: Activity) {
        showAgreement(activity, null, null)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?) {
        showAgreement(activity, params, null)
    }

    override fun showAgreement(activity: Activity, callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?) {
        showAgreement(activity, null, callback)
    }

    override fun showAgreement(activity: Activity, params: MRGSGDPRShowParams?, callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>?) {
        // Checked before the thread hop, so a missing setup throws on the caller's thread.
        checkInitialization()
        MRGSThreadUtil.runOnUiThread(Runnable {
            // Null params means the shared defaults object itself, not a copy.
            val showParams = params ?: defaultShowParams

            if (showParams.isAutomaticCOPPAFlowEnabled) {
                MRGSCOPPA.getInstance().showCoppaFlowIfNeed(activity) { result: MRGSCOPPAShowResult?, e: MRGSError? ->
                    if (null == e) {
                        Log.d("MRGSGDPR", "Received COPPA result - $result")
                        showAgreementInternal(activity, showParams, callback)
                    } else {
                        Log.d("MRGSGDPR", "Received COPPA error - $e")
                        // A COPPA error reaches both the listener and the callback, and no
                        // agreement is shown.
                        onShowListener?.onAgreementError(e);
                        if (callback != null) {
                            callback.accept(null, e)
                        }
                    }
                }
            } else {
                showAgreementInternal(activity, showParams, callback)
            }
        })
    }

    /**
     * First stage: computes the reason. NONE ends here as a success result, not an error. Its
     * result reason is NO_AGREEMENT_UPDATES if the user ever accepted, and otherwise
     * NOT_COMPLIANT. For example, with EU-only on, no prior acceptance and info saying neither
     * GDPR nor PIPA applies, the result is NOT_COMPLIANT.
     */
    private fun showAgreementInternal(activity: Activity, params: MRGSGDPRShowParams, callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null) {
        shouldShowInternal(activity, projectId!!, isEUOnly) { reason: MRGSGDPRShowReason?, agreement: MRGSGDPRAgreement? ->
            if (reason == MRGSGDPRShowReason.NONE) {
                val message: String
                val reason = if (hasAgreementAcceptedAtLeastOnce(activity)) {
                    message = "All up-to-date."
                    MRGSGDRPShowResult.Reason.NO_AGREEMENT_UPDATES
                } else {
                    message = "User is not under GDPR."
                    MRGSGDRPShowResult.Reason.NOT_COMPLIANT
                }
                Log.d("MRGSGDPR", "#showAgreement: No need to show agreement, cause: $message")
                val result = ShowResult(reason)
                onShowListener?.onAgreementAccepted(result)
                callback?.accept(result, null)
                return@shouldShowInternal
            }
            // Reads the latest stored info again from the compliance center, rather than the value
            // shouldShowInternal used. The show options and the acceptance country are taken from
            // it.
            val complianceInfo = complianceCenter.getLatestComplianceInfo(activity)
            Log.d("MRGSGDPR", "#showAgreement with reason: $reason and compliance: $complianceInfo")
            // shouldShowInternal always passes a non-null reason, so `!!` holds here.
            showAgreementInternal(activity, params, reason!!, agreement, complianceInfo, callback)
        }
    }

    private fun showAgreementInternal(
            activity: Activity,
            params: MRGSGDPRShowParams,
            reason: MRGSGDPRShowReason,
            agreement: MRGSGDPRAgreement? = null,
            complianceInfo: ComplianceInfo? = null,
            callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        // The file is chosen from the params, the reason, the agreement and whether advertising
        // was already accepted. A null or empty choice ends the show with an error to both
        // receivers.
        val fileName = findSuitableXmlFile(params, reason, agreement, complianceCenter.isAdvertisingAccepted(activity))
        if (fileName.isNullOrEmpty()) {
            val message = "File name can't be null or empty: $fileName"
            Log.e("MRGSGDPR", "#showAgreement failed, cause: $message")
            val error = MRGSError(-1, message);
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }
        // An explicit localization in the params wins; otherwise one is picked from the bundled
        // list, and it may still be null.
        var localization = params.localization
        if (null == localization) {
            localization = finSuitableLocalization(getLocalizations(activity))
        }
        // A custom host is forwarded only when the service is not on its default host. Null tells
        // the dialog to use its default.
        val host = (MRGService.getInstance() as MRGServiceImpl).host
        val showOptions = ShowOptions(
                projectId!!,
                fileName,
                complianceInfo?.publisher ?: "",
                params.backgroundColor,
                params.isExternalLinksInWebViewAllowed,
                if (host.isUsingDefaultHost) null else host.host,
                localization?.let { Localization(it.toJson()) },
        )
        showAgreementInternal(activity, showOptions, complianceInfo, callback)
    }

    private fun showAgreementInternal(
            activity: Activity,
            options: ShowOptions,
            complianceInfo: ComplianceInfo? = null,
            callback: BiConsumer<MRGSGDRPShowResult?, MRGSError?>? = null
    ) {
        // A finishing or destroyed activity cannot host the dialog, so this is reported as an
        // error before any event is sent.
        if (activity.isFinishing || activity.isDestroyed) {
            val message =  "Couldn't attach an agreement window to dying Activity: $activity"
            Log.d("MRGSGDPR", message)
            val error = MRGSError(-1, message);
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return
        }
        // Anything thrown by the asset check, the event sending or the dialog show is reported as
        // one error. No partial acceptance is recorded.
        try {
            checkAssets(activity, options.fileName)
            val projectId = options.projectId
            // Captured before the dialog opens, so acceptance stores the version that was shown
            // even if the compliance center changes meanwhile.
            val agreementVersion = complianceCenter.getAgreementVersion(activity)
            val publisher = complianceInfo?.publisher
            // The open event is sent before the dialog appears, so it is counted even if the user
            // never answers.
            eventManager.sendOpenAgreementEvent(projectId, agreementVersion)
            Log.d("MRGSGDPR", "#show dialog with options: $options")
            MRGSGDPRDialog.show(activity, options, object : GDPRDialogResultReceiver() {
                override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
                    Log.d("MRGSGDPR", "MRGSGDPDialog#onAgreementAccepte: isAccepted: $isAccepted, " +
                            "withAdvertising: $withAdvertising")
                    if (isAccepted) {
                        // Advertising consent is sticky. For example, an earlier acceptance with
                        // advertising plus a new acceptance without it stores true.
                        val userState = withAdvertising || complianceCenter.isAdvertisingAccepted(activity)
                        complianceCenter.setAgreedVersion(activity, agreementVersion, publisher, userState);
                        // Uses the compliance country when known, and otherwise the device
                        // locale's country.
                        val country = complianceInfo?.country ?: Locale.getDefault().country
                        eventManager.sendAcceptAgreementEvent(projectId, agreementVersion, country, userState)
                        val result = ShowResult(MRGSGDRPShowResult.Reason.AGREEMENT_ACCEPTED, getAcceptedAgreement(activity))
                        onShowListener?.onAgreementAccepted(result)
                        callback?.accept(result, null)
                    } else {
                        // A decline is reported as the error "Canceled", not as a result.
                        val error = MRGSError(-1, "Canceled");
                        onShowListener?.onAgreementError(error)
                        callback?.accept(null, error)
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("MRGSGDPR", "#showAgreement failed, cause: ${e.message}", e)
            val error = MRGSError(-1, "Couldn't showAgreement cause: ${e.message}");
            onShowListener?.onAgreementError(error)
            callback?.accept(null, error)
            return;
        }
    }

    @Deprecated("Deprecated in Java")
    override fun setUserHasAcceptedAgreement(
            context: Context,
            advertising: Boolean,
            fromDialog: Boolean,
            appId: String
    ) {
        // projectId is updated even when fromDialog is false; only a true fromDialog records
        // acceptance.
        projectId = appId
        if (fromDialog) {
            complianceCenter.acceptCurrentAgreement(context, appId, advertising)
        }
    }

    override fun onAgreementAccepted(context: Context, withAdvertising: Boolean) {
        checkInitialization()
        // Requires setup, and records acceptance for the stored projectId.
        complianceCenter.acceptCurrentAgreement(context, projectId!!, withAdvertising)
    }

    /**
     * Resends queued statistics events first, then starts the CCPA country fetch. It uses
     * projectId, or the application's appId until projectId is set. If neither exists, the fetch
     * is skipped.
     */
    fun onAppStart(activity: Activity) {
        eventManager.resendUnsentEvents()
        val id = if (projectId.isNullOrEmpty()) {
            MRGSApplication.getInstance().appId
        } else {
            projectId
        }
        if (!id.isNullOrEmpty()) {
            val ccpaService = MRGSCCPA.getInstance(activity) as MRGSCCPAImpl
            ccpaService.fetchCountyIfNeeded(activity, id)
        }
    }

    /**
     * Uses the same id fallback as onAppStart, and refreshes compliance with the extra argument 3.
     * It does nothing when no id is known.
     */
    fun onStart(activity: Activity) {
        val id = if (projectId.isNullOrEmpty()) {
            MRGSApplication.getInstance().appId
        } else {
            projectId
        }
        if (!id.isNullOrEmpty()) {
            complianceCenter.update(activity, id, 3)
        }
    }

    /**
     * True when the stored preference equals 1 or the CCPA service reports the user under CCPA.
     */
    override fun shouldShowCCPAButton(activity: Activity): Boolean {
        val ccpaService = MRGSCCPA.getInstance(activity)
        return ccpaService.ccpaUserPreference == 1
                || ccpaService.isUnderCCPA
    }

    override fun getCurrentCCPAUserPreference(activity: Activity): Int {
        val service = MRGSCCPA.getInstance(activity)
        return service.ccpaUserPreference
    }

    override fun setUserChangedCCPAPreferences(activity: Activity, preference: Int) {
        val service = MRGSCCPA.getInstance(activity)
        service.ccpaUserPreference = preference
    }

    /**
     * Only the concrete implementations are reset, so any other CCPA or COPPA implementation keeps
     * its state. The compliance center is always reset last.
     */
    override fun resetModule(context: Context) {
        MRGSCCPA.getInstance().let {
            if (it is MRGSCCPAImpl) {
                it.reset(context)
            }
        }
        MRGSCOPPA.getInstance().let {
            if (it is CoppaIml) {
                it.reset()
            }
        }
        complianceCenter.reset(context)
    }
}
