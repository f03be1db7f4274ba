/*
 * Serves ironSource interstitial requests through an MRGS advert. The constructor passes the
 * application settings to the adapter and reads this instance's id. loadAd fetches the cached
 * advert for that id, forwards its load result to the listener and starts loading once the
 * tracking status is known. showAd and isAdAvailable use the advert stored by the last loadAd, so
 * a load has to come first. A single waterfallIdManager is shared by every interstitial and is
 * reset on release.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log

import com.ironsource.mediationsdk.adunit.adapter.BaseInterstitial
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper

class MRGSCustomInterstitial(
    networkSettings: NetworkSettings?
) : BaseInterstitial<MRGSCustomAdapter>(networkSettings) {

    /**
     * Read from the interstitial settings under APP_KEY with a null default, so a missing key
     * gives null and loadAd fails before contacting MRGS.
     */
    private val instanceId: String?

    private var advertising: MRGSAdvertImpl? = null

    init {
        // Gives the adapter credentials for its init; init reports a failure while appSettings is
        // null.
        networkAdapter?.let {
            it.appSettings = networkSettings?.applicationSettings
        }

        instanceId = this.networkSettings.interstitialSettings?.optString(MRGSCustomAdapter.APP_KEY, null)
        Log.w("MRGSCustomInterstitial", "Prepare adapter: instanceId - $instanceId")
    }

    override fun loadAd(
        adData: AdData,
        activity: Activity,
        listener: InterstitialAdListener
    ) {
        if (instanceId.isNullOrEmpty()) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load rewarded video, cause instance is null or empty."
            )
            return
        }

        // The safe cast treats an advert of another type like a failed creation. The field is
        // assigned before the null check, so a failed load also clears the advert from an earlier
        // load.
        val advertising = networkAdapter?.getInterstitialAdvert(instanceId) as? MRGSAdvertImpl
        this.advertising = advertising
        if (advertising == null) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load interstitial, cause advert is null."
            )
            return
        }

        // Set before loading starts so this load's outcome reaches this listener. Network load
        // errors use code 1, and the pre-load failures above use 0.
        advertising.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.w("MRGSCustomInterstitial", "Loading success: instanceId - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.w("MRGSCustomInterstitial", "Loading failed: instanceId - $instanceId")
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1,
                    "Couldn't load interstitial."
                )
            }
        })

        // Loading starts only from this callback, which receives the tracking status as it and
        // passes it as the last argument of loadContent.
        fetchTrackingStatus(activity, AdvertisingIdClientWrapper.getClient()) {
            // Null when the ad unit data has no "adUnit" entry.
            val adUnit = adData.adUnitData["adUnit"]?.toString()
            // Comes from the companion, so every interstitial load shares this id until some
            // instance resets it.
            val waterfallId = waterfallIdManager.getOrCreate()
            val consentString = getConsentString(activity)
            val privacyString = getPrivacyString(activity)

            Log.w(
                "MRGSCustomInterstitial",
                "Start loading: instanceId - $instanceId, waterfallId - $waterfallId"
            )

            advertising.loadContent(
                adUnit,
                instanceId,
                waterfallId,
                consentString,
                privacyString,
                it
            )
        }
    }

    override fun showAd(
        adData: AdData,
        listener: InterstitialAdListener
    ) {
        val advertising = this.advertising
        if (advertising == null) {
            listener.onAdShowFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                "Couldn't show interstitial, cause advert is null."
            )
            return
        }

        // Closing is the only show event forwarded, and onAdOpened is reported before showContent
        // runs rather than from a network callback.
        advertising.setShowDelegate {
            listener.onAdClosed()
        }

        listener.onAdOpened()

        Log.w("MRGSCustomInterstitial", "Show content: instanceId - $instanceId")
        advertising.showContent()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // Gives false before any load and after a load that left advertising null.
        return advertising?.canShowContent() ?: false
    }

    override fun releaseMemory() {
        super.releaseMemory()

        // Runs only if this instance got an advert. It resets the waterfall id shared by all
        // interstitials and clears both delegates so the old listeners get no late callbacks.
        advertising?.let {
            waterfallIdManager.reset()
            it.setLoadDelegate(null)
            it.setShowDelegate(null)
            it.releaseMemory()
        }
    }

    private companion object {
        //  One waterfall id per all instances!
        @Suppress("DEPRECATION")
        val waterfallIdManager = WaterfallIdManager()
    }
}
