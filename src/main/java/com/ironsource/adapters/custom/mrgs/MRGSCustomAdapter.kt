/*
 * Bridges ironSource custom-adapter mediation to the MRGS SDK. The interstitial and rewarded video
 * classes write their application settings into appSettings before init runs. init parses the
 * credential, picks a store platform and starts MRGService, then reports the result through the
 * listener. The two ad classes also get their MRGSAdvert objects here: interstitials are cached
 * per instance id in a concurrent map, and rewarded adverts are created fresh on each request.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context

import com.ironsource.mediationsdk.LoadWhileShowSupportState
import com.ironsource.mediationsdk.adunit.adapter.BaseAdapter
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.logger.IronLog
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.MRGSAdvertisingFactory
import games.my.mrgs.internal.config.MRGSRemoteConfig

import java.util.concurrent.ConcurrentHashMap
import org.json.JSONObject

@Suppress("unused")
class MRGSCustomAdapter : BaseAdapter() {
    /**
     * Set by setAdapterDebug and read only when init builds the service params, so it has to be
     * set before the first successful init to have any effect.
     */
    private var isDebuggable = false
    /**
     * Filled in by the interstitial and rewarded video constructors from their network settings;
     * init reports ERROR_INITIALIZATION while it is still null.
     */
    internal var appSettings: JSONObject? = null
    /**
     * Maps an instance id to its interstitial advert; the shown code only adds entries, so an id
     * keeps the same advert once it is created.
     */
    private val interstitialAdvert = ConcurrentHashMap<String, MRGSAdvert>()

    override fun init(
        adData: AdData,
        context: Context,
        initializationListener: NetworkInitializationListener?
    ) {

        // Already initialized
        if (MRGService.getInstance().isInitialized()) {
            initializationListener?.onInitSuccess()
            return
        }

        // Double-checked: the unlocked check above is the fast path, and the recheck here makes
        // only one thread call MRGService.service, while threads that waited fall through to the
        // success call at the end.
        synchronized(this) {
            if (!MRGService.getInstance().isInitialized()) {
                val appSettings = this.appSettings
                if (appSettings == null) {
                    initializationListener?.onInitFailed(
                        ERROR_INITIALIZATION,
                        "applicationSettings is null."
                    )
                    return
                }

                IronLog.INTERNAL.verbose("MRGSCustomAdapter#init with appSettings: $appSettings")

                // The value under the "mrgs" key is "appId:appSecret"; for "123:abc" this gives
                // appId "123" and appSecret "abc". An absent key reads as empty.
                val credential = appSettings.optString(APP_KEY)
                if (credential.isEmpty()) {
                    initializationListener?.onInitFailed(
                        ERROR_INITIALIZATION,
                        "credentials is empty."
                    )
                    return
                }

                val separatorIndex = credential.indexOf(":")
                // A separatorIndex of -1 means there is no colon and 0 means the appId is empty
                // (":abc"), so both are rejected. Only the first colon splits the string, so
                // "1:a:b" gives appId "1" and appSecret "a:b".
                if (separatorIndex <= 0) {
                    initializationListener?.onInitFailed(
                        ERROR_INITIALIZATION,
                        "credential doesn't have \":\""
                    )
                    return
                }

                val appId = credential.substring(0, separatorIndex)
                val appSecret = credential.substring(separatorIndex + 1)
                // Catches a trailing colon such as "123:", which passes the index check but leaves
                // appSecret empty.
                if (appId.isEmpty() || appSecret.isEmpty()) {
                    initializationListener?.onInitFailed(
                        ERROR_INITIALIZATION,
                        "credential doesn't have appId or appSecret."
                    )
                    return
                }

                // Exceptions from building the params or starting the service are reported as
                // ERROR_IN_ADAPTER, unlike the ERROR_INITIALIZATION validation failures above.
                try {
                    val serviceParams = MRGServiceParams.init(
                        appId, appSecret, tryGuessPlatform(context)
                    )
                    serviceParams.setDebuggable(isDebuggable)

                    MRGService.service(context, serviceParams)

                    initializationListener?.onInitSuccess()
                } catch (e: Exception) {
                    initializationListener?.onInitFailed(
                        ERROR_IN_ADAPTER,
                        "Couldn't initialize MRGS SDK: $e"
                    )
                }
                // Returning here means the success call below is reached only by a thread that
                // found the service already initialized once it held the lock.
                return
            }

            initializationListener?.onInitSuccess()
        }
    }

    /**
     * Picks the platform from the installer package name; a null installer (for example a
     * sideloaded app) or any unlisted store falls through to ANDROID.
     */
    private fun tryGuessPlatform(context: Context): MRGSPlatform {
        val packageName = context.packageName

        @Suppress("DEPRECATION")
        val installer = context.packageManager.getInstallerPackageName(packageName)
        return when (installer) {
            "com.amazon.venezia" -> {
                MRGSPlatform.AMAZON
            }

            "com.huawei.appmarket" -> {
                MRGSPlatform.HUAWEI
            }

            "com.sec.android.app.samsungapps" -> {
                MRGSPlatform.SAMSUNG
            }

            else -> {
                MRGSPlatform.ANDROID
            }
        }
    }

    override fun setAdapterDebug(isDebuggable: Boolean) {
        this.isDebuggable = isDebuggable
    }

    /**
     * Reports load-while-show by network only when the latest remote config exists, has an
     * ironSource adapter config, and that config has isLoadWhileShow set; otherwise it gives NONE.
     * The ns argument is not read.
     */
    override fun getLoadWhileShowSupportedState(ns: NetworkSettings): LoadWhileShowSupportState {
        val ironSourceAdapterConfig = MRGSRemoteConfig.getInstance().latestConfig
            ?.ironSourceAdapterConfig

        return if (ironSourceAdapterConfig != null && ironSourceAdapterConfig.isLoadWhileShow) {
            LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK
        } else {
            LoadWhileShowSupportState.NONE
        }
    }

    override fun getAdapterVersion() = "6.12.0"

    override fun getNetworkSDKVersion(): String = "6.12.0"

    /**
     * Creates a new advert on every call. Factory exceptions are logged and turned into null,
     * which MRGSCustomRewardedVideo.loadAd reports as a load failure.
     */
    fun getRewardedVideoAdvert(): MRGSAdvert? = try {
        MRGSAdvertisingFactory.createMRGSAdvertising(true)
    } catch (e: Exception) {
        MRGSLog.error("MRGSCustomAdapter#getRewardedVideoAdvert failed: $e")
        null
    }

    fun getInterstitialAdvert(instanceId: String): MRGSAdvert? = try {
        /*
        * One interstitial advert object is created and cached per instance id.
        * */
        if (!interstitialAdvert.containsKey(instanceId)) {
            // Writes are serialized on the map and the key is rechecked inside the lock, so one
            // advert is created per instance id.
            synchronized(interstitialAdvert) {
                if (!interstitialAdvert.containsKey(instanceId)) {
                    // If the factory throws, nothing is stored and the catch below returns null,
                    // so the next call for this id tries again.
                    val advert = MRGSAdvertisingFactory.createMRGSAdvertising(true)
                    interstitialAdvert[instanceId] = advert
                }
            }
        }

        interstitialAdvert[instanceId]
    } catch (e: Exception) {
        MRGSLog.error("MRGSCustomAdapter#getInterstitialAdvert failed: $e")
        null
    }

    companion object {
        /**
         * Used both as the credential key in application settings and as the instance-id key in
         * the per-ad-unit settings.
         */
        internal const val APP_KEY = "mrgs"
        private const val ERROR_IN_ADAPTER = 1000
        private const val ERROR_INITIALIZATION = 1002
    }
}
