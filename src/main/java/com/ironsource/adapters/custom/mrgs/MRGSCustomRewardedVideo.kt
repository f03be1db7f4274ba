/*
 * Serves ironSource rewarded video requests through an MRGS advert. The constructor passes the
 * application settings to the adapter and reads the instance id from the rewarded video settings.
 * Unlike the interstitial path, each loadAd asks the adapter for a brand-new advert, wires its
 * load result to the listener, and loads once the tracking status arrives. showAd relies on the
 * advert kept from the last loadAd and grants the reward when the ad closes. The companion
 * waterfallIdManager is shared by all rewarded instances.
 */
package com.ironsource.adapters.custom.mrgs

import android.app.Activity
import android.util.Log

import com.ironsource.mediationsdk.adunit.adapter.BaseRewardedVideo
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType
import com.ironsource.mediationsdk.model.NetworkSettings

import games.my.mrgs.advertising.MRGSAdvert
import games.my.mrgs.advertising.internal.MRGSAdvertImpl
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper

class MRGSCustomRewardedVideo(
    networkSettings: NetworkSettings
) : BaseRewardedVideo<MRGSCustomAdapter>(networkSettings) {

    /**
     * Null when the rewarded video settings or their APP_KEY entry are missing; loadAd then fails
     * with code 0.
     */
    private val instanceId: String?

    private var advertising: MRGSAdvertImpl? = null

    init {
        // Stores the credentials that the adapter's init reads; without them init reports a
        // failure.
        networkAdapter?.let {
            it.appSettings = networkSettings.applicationSettings
        }

        // Unlike the interstitial constructor, networkSettings here is non-null, so only the
        // rewarded video settings can be missing.
        instanceId = this.networkSettings.rewardedVideoSettings?.optString(MRGSCustomAdapter.APP_KEY, null)
        Log.w("MRGSCustomRewardedVideo", "Prepare adapter: instanceId - $instanceId")
    }

    override fun loadAd(
        adData: AdData,
        activity: Activity,
        listener: RewardedVideoAdListener
    ) {
        if (instanceId.isNullOrEmpty()) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load rewarded video, cause instance is null or empty."
            )
            return
        }

        // Each load replaces the stored advert with a newly created one, and a null result (a
        // factory error or the wrong type) also clears the field, so showAd then fails.
        val advertising = networkAdapter?.getRewardedVideoAdvert() as? MRGSAdvertImpl
        this.advertising = advertising
        if (advertising == null) {
            listener.onAdLoadFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                0,
                "Couldn't load rewarded video, cause advert is null"
            )
            return
        }

        // Replaces any earlier delegate before loading so results reach this call's listener; a
        // load error uses code 1.
        advertising.setLoadDelegate(object : MRGSAdvert.LoadDelegate {
            override fun onAdvertisingLoaded() {
                Log.w("MRGSCustomRewardedVideo", "Loading success: instanceId - $instanceId")
                listener.onAdLoadSuccess()
            }

            override fun onAdvertisingLoadingError() {
                Log.w("MRGSCustomRewardedVideo", "Loading failed: instanceId - $instanceId")
                listener.onAdLoadFailed(
                    AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL,
                    1,
                    "Couldn't load rewarded video"
                )
            }
        })

        // The tracking status arrives as it, and loadContent is only called from this callback.
        fetchTrackingStatus(activity, AdvertisingIdClientWrapper.getClient()) {
            val adUnit = adData.adUnitData["adUnit"]?.toString()
            // Shared by every rewarded instance through the companion, so loads keep the same id
            // until releaseMemory resets it.
            val waterfallId = waterfallIdManager.getOrCreate()
            val consentString = getConsentString(activity)
            val privacyString = getPrivacyString(activity)

            Log.w(
                "MRGSCustomRewardedVideo",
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
        listener: RewardedVideoAdListener
    ) {
        val advertising = this.advertising
        if (advertising == null) {
            listener.onAdShowFailed(
                AdapterErrorType.ADAPTER_ERROR_TYPE_INTERNAL.ordinal,
                "Couldn't show rewarded video, cause advert is null"
            )
            return
        }

        // On close the listener hears onAdClosed and then onAdRewarded, so every closed show
        // grants the reward.
        advertising.setShowDelegate {
            listener.onAdClosed()
            listener.onAdRewarded()
        }

        // Reported before showContent is called rather than from a network event.
        listener.onAdOpened()

        Log.w("MRGSCustomRewardedVideo", "Show content: instanceId - $instanceId")
        advertising.showContent()
    }

    override fun isAdAvailable(adData: AdData): Boolean {
        // Gives false until a load has stored an advert.
        return advertising?.canShowContent() ?: false
    }

    override fun releaseMemory() {
        super.releaseMemory()

        // Only an instance that holds an advert resets the shared waterfall id and detaches its
        // delegates before the advert releases its own memory.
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
