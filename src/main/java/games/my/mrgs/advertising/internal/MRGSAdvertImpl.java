/*
 * Runs one advertising slot through a cycle: ask the server for a campaign, cache its files
 * through a loader, show it, then report how it ended. loadContent queues a check request; within
 * the throttle window it instead answers the load delegate from what is already cached.
 * processContentCheck and processCampaign store the returned campaign and start the download,
 * whose result comes back through onContentLoaded or onContentLoadingFailed. showContent registers
 * a local broadcast receiver and hands the campaign to a playable, video or static controller. The
 * completion broadcast ends the cycle in campaignComplete, which deletes the cached files and
 * clears the campaign. A campaign id kept in shared preferences during a show lets the next load
 * report a show that did not finish normally.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.util.Log;
import android.util.Patterns;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.MRGSAdvert;
import games.my.mrgs.advertising.internal.controllers.PlayableAdsController;
import games.my.mrgs.advertising.internal.controllers.StaticAdsController;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;
import games.my.mrgs.advertising.internal.history.WatchHistory;
import games.my.mrgs.advertising.internal.requests.AdvertisingCheckRequest;
import games.my.mrgs.advertising.internal.requests.AdvertisingTestCheckRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.File;

/**
 * Manages the MRGS advertising module from application side
 */
public class MRGSAdvertImpl
        implements MRGSAdvert,
        MRGSAdvertisingLoader.MRGSAdvertisingLoadingDelegate {
    /**
     * Not final because loadContentForceCampaign overwrites it, so later regular loads keep the
     * last forced value.
     */
    private boolean onlyVideo;
    private final int id;
    private MRGSAdvertisingLoader loader;
    private LoadDelegate loadDelegate;
    private ShowDelegate showDelegate;
    /**
     * The current campaign. processCampaign sets it; completion, a load error, missing cached
     * files or releaseMemory clear it. canShowContent needs it non-null.
     */
    private MRGSAdvertisingCampaign _campaign;
    private final Context context;
    /**
     * Nothing in this class changes it, so every check request enables playable ads.
     */
    private boolean html5supported = true;
    /**
     * Time of the last check request or load error, from MRGS.timeUnix(); 0 lets the next load
     * query at once. Example with updateTimeout 60: a request at 1000 stores 1000, a load at 1030
     * gives 30 < 60 and answers from cache, and a load at 1060 sends a new request.
     */
    private int lastUpdateTime = 0;
    /**
     * Throttle window for loadContent, in the same units as MRGS.timeUnix().
     */
    private int updateTimeout = 60;
    private final BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only the callback action completes the campaign, but any intent that reaches this
            // receiver unregisters it below.
            if (intent.getAction() != null && intent.getAction().equals("games.my.mrgs.advertising.callback")) {
                // Clearing the timestamp lets the next loadContent skip the throttle and query the
                // server.
                lastUpdateTime = 0;
                // The "uncompleted" extra becomes appWasClose in campaignComplete, which then
                // keeps the stored show id.
                boolean wasClosed = intent.getBooleanExtra(
                        "games.my.mrgs.advertising.callback.uncompleted",
                        false
                );
                boolean wasSkipped = intent.getBooleanExtra(
                        "games.my.mrgs.advertising.callback.skipped",
                        false
                );
                campaignComplete(wasSkipped, wasClosed);
            }
            // The receiver is one-shot; showContent registers it again before each show.
            unRegisterReceiver();
        }
    };

    public MRGSAdvertImpl(Context context, boolean onlyVideo, int id) {
        MRGSLog.vp("MRGSAdvertImpl " + onlyVideo + "id: " + id + "has context: ");
        this.context = context;
        // The loader reports download results back to this instance through the delegate methods
        // below.
        loader = new MRGSAdvertisingLoader(this);
        this.onlyVideo = onlyVideo;
        this.id = id;
    }

    @Override
    public void setLoadDelegate(LoadDelegate delegate) {
        loadDelegate = delegate;
    }

    @Override
    public void setShowDelegate(ShowDelegate delegate) {
        showDelegate = delegate;
    }

    @Override
    public void loadContent() {
        MRGSLog.function();
        loadContent(null, null, null, null, null, null);
    }

    /**
     * The no-argument loadContent passes null for all six mediation and privacy values.
     */
    public void loadContent(String adUnit, String instanceId, String waterfallId, String consent, String privacyString, String trackingStatus) {
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).loadContent();
        MRGSLog.vp("MRGSAdvertImpl.loadContent only video: " + onlyVideo + " id: " + id);
        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        // Leftover state from an earlier show is reported and removed before the new request, so
        // each stored id is reported at most once.
        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        // The timestamp is written inside the background task, so two calls made before that task
        // runs can both pass this check.
        if (MRGS.timeUnix() - lastUpdateTime >= updateTimeout){
            MRGSThreadUtil.invokeInBackground(() -> {
                lastUpdateTime = MRGS.timeUnix();
                // Watch history and orientation are read on the background thread and sent with
                // the request.
                WatchHistory history = WatchHistory.from(AdvertHistoryManager.getInstance().getShowedAdverts());
                boolean portraitOrientation = DeviceUtils.isPortraitOrientation(context);
                // The request is queued in the transfer manager, not sent here.
                MRGSTransferManager.addToSendingBuffer(new AdvertisingCheckRequest.Builder()
                    .addAdvertisingId(id)
                    .enablePlayableAds(html5supported)
                    .setUserAgent(DeviceUtils.getUserAgent(context).orElse(""))
                    .checkOnlyVideo(onlyVideo)
                    .setAdUnit(adUnit)
                    .setInstanceId(instanceId)
                    .setWaterfallId(waterfallId)
                    .setWatchHistory(history)
                    .setPortraitOrientation(portraitOrientation)
                    .setConsentString(consent)
                    .setPrivacyString(privacyString)
                    .setTrackingStatus(trackingStatus)
                    .build());
            });
        }else {
            // Inside the window no request is made; the delegate is told at once, on the calling
            // thread, from the cached campaign's state.
            MRGSLog.d("MRGSAdvertImpl.loadContent reached timeout");
            if (loadDelegate != null) {
                if (canShowContent()) {
                    loadDelegate.onAdvertisingLoaded();
                } else {
                    loadDelegate.onAdvertisingLoadingError();
                }
            }
        }
    }

    /**
     * Requests one chosen campaign. It skips the throttle, does not touch lastUpdateTime and
     * overwrites onlyVideo.
     */
    public void loadContentForceCampaign(int forceCampaignId, boolean onlyVideo) {
        MRGSLog.function();
        this.onlyVideo = onlyVideo;
        MRGSLog.vp("MRGSAdvertImpl.loadContentForceCampaign: " + forceCampaignId + " only video: " + this.onlyVideo + " id: " + this.id);
        String showCampaign = getShowCampaign();
        String crashedCampaign = getCrashedCampaign();
        if (showCampaign != null) {
            reportUncompletedCampaign(showCampaign);
            resetShowCampaign();
        }
        if (crashedCampaign != null) {
            reportCampaignCrashed(crashedCampaign);
            resetCampaignWasCrashed();
        }
        MRGSTransferManager.addToSendingBuffer(new AdvertisingTestCheckRequest.Builder()
            .addAdvertisingId(id)
            .setCampaignId(forceCampaignId)
            .checkOnlyVideo(this.onlyVideo)
            .build());
    }

    /**
     * Stores the campaign id before the show starts; a null campaign or id stores nothing.
     */
    private void saveShowCampaign() {
        String id = _campaign != null ? _campaign.getId() : null;
        if (id != null) {
            // All preference helpers share the "MRGSAdvertising" store; apply() writes
            // asynchronously.
            SharedPreferences sharedPreferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
            android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString("MRGSAdvertisingShowCampaign", id);
            editor.apply();
        }
    }

    private void resetShowCampaign() {
        SharedPreferences sharedPreferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("MRGSAdvertisingShowCampaign");
        editor.apply();
    }

    private String getShowCampaign() {
        SharedPreferences sharedPreferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return sharedPreferences.getString("MRGSAdvertisingShowCampaign", null);
    }

    private void resetCampaignWasCrashed() {
        SharedPreferences sharedPreferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        android.content.SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.remove("MRGSAdvertisingCampaignCrash");
        editor.apply();
    }

    /**
     * This class reads and clears the crash key but never writes it.
     */
    private String getCrashedCampaign() {
        SharedPreferences sharedPreferences = MRGSSharedPreferences.newInstance(context, "MRGSAdvertising");
        return sharedPreferences.getString("MRGSAdvertisingCampaignCrash", null);
    }

    private void reportUncompletedCampaign(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appWasClosed(campaignId);
    }

    private void reportCampaignCrashed(String campaignId) {
        MRGSLog.function();
        AdvertisingMetrics.appCrashed(campaignId);
    }

    /**
     * Returns true only when the loader reports content and the campaign's files exist in the
     * cache dir. If the files are gone, it deletes what is left and clears the campaign, so later
     * calls return false straight away.
     */
    @Override
    public boolean canShowContent() {
        MRGSLog.function();
        if (loader.isContentAvailable() && _campaign != null) {
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
            if (loader.exists(cacheDir, _campaign)) {
                return true;
            } else {
                deleteCampaignResources(_campaign);
                _campaign = null;
                return false;
            }
        }
        return false;
    }

    /**
     * The playable path registers no impression links.
     */
    private void showPlayableCampaign(Activity activity, String placementId) {
        saveShowCampaign();
        PlayableAdsController.showAds(activity, _campaign, placementId);
    }

    private void showCampaign(Activity activity, String placementId) {
        saveShowCampaign();
        if (_campaign.getType().equals(MRGSAdvertisingCampaign.ContentType.VIDEO)) {
            // Links are only logged as valid or invalid; every link, valid or not, goes to
            // AdTrackingLinkManager.
            for (String link : _campaign.getImpressionLinks()) {
                if (Patterns.WEB_URL.matcher(link).matches()) {
                    Log.w("Cross-promo", "ImpressionLinks will be sent: " + link);
                } else {
                    Log.w("Cross-promo", "ImpressionLinks error, invalid link: " + link);
                }
            }
            AdTrackingLinkManager.INSTANCE.addLinks(activity, _campaign.getImpressionLinks());
            VideoAdsController.showAds(activity, _campaign, placementId);
        } else {
            StaticAdsController.showAds(activity, _campaign, placementId);
        }
    }

    @Override
    public void showContent() {
        showContent("");
    }

    @Override
    public void showContent(String placementId) {
        // If canShowContent is false, nothing is shown and the show delegate is not called.
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class).showContent();
        // The current activity is passed to the controllers unchecked.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (canShowContent()) {
            if (_campaign != null) {
                // Registered before the ad starts so that the completion broadcast cannot arrive
                // before the receiver is listening; with no ad shown none is registered.
                registerReceiver();
                if (_campaign.getType() == MRGSAdvertisingCampaign.ContentType.PLAYABLE) {
                    showPlayableCampaign(activity, placementId);
                } else {
                    showCampaign(activity, placementId);
                }
            }
        }
    }

    /**
     * Loader callback. The delegate is called on the UI thread only if the loader still reports
     * content; otherwise the load gets no callback.
     */
    @Override
    public void onContentLoaded() {
        MRGSLog.vp("MRGSAdvertising content loaded");
        if (loader.isContentAvailable()) {
            MRGSThreadUtil.runOnUiThread(() -> {
                if (loadDelegate != null) {
                    loadDelegate.onAdvertisingLoaded();
                }
            });
        }
    }

    /**
     * A download failure always reaches the load delegate, on the UI thread.
     */
    @Override
    public void onContentLoadingFailed(FileLoader.LoadingStatus status) {
        MRGSLog.error("MRGSAdvertising can not load content " + status);
        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }

    private void registerReceiver() {
        // Unregistering first stops repeated showContent calls from registering the same receiver
        // twice.
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
        IntentFilter intentFilter = new IntentFilter("games.my.mrgs.advertising.callback");
        LocalBroadcastManager.getInstance(context).registerReceiver(broadcastReceiver, intentFilter);
    }

    private void unRegisterReceiver() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(broadcastReceiver);
    }

    /**
     * If fromMRGSMap yields null, processCampaign only logs, and any previous campaign stays in
     * place.
     */
    public void processContentCheck(MRGSMap contentInfo) {
        MRGSAdvertisingCampaign campaign = MRGSAdvertisingCampaign.fromMRGSMap(contentInfo);
        processCampaign(campaign);
    }

    public void processCampaign(MRGSAdvertisingCampaign campaign) {
        if (campaign != null) {
            _campaign = campaign;
            // info.first is the chosen image path; info.second is used only in the log line.
            MRGSPair info = MRGSAdvertisingUtils.getSuitableImagePath(campaign, MRGSDevice.getInstance().getApplicationWidth(), MRGSDevice.getInstance().getApplicationHeight());
            MRGSLog.d("MRGSAdvertising processContent for campaign: " + info.second + ", id: " + _campaign.getId() + ", url: " + info.first);
            File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
            // Starts the download; the result arrives through onContentLoaded or
            // onContentLoadingFailed.
            loader.loadContent(_campaign, cacheDir);
        } else {
            MRGSLog.d("MRGSAdvertising processContent for campaign: empty or incorrect");
        }
    }

    private void deleteCampaignResources(MRGSAdvertisingCampaign campaign) {
        File cacheDir = MRGSAdvertisingUtils.getCacheDir(context);
        loader.removeContent(campaign, cacheDir);
    }

    /**
     * With appWasClose true, the stored show id is kept, so the next load reports it through
     * appWasClosed. The show delegate is called even when no campaign is held.
     */
    private void campaignComplete(boolean skipped, boolean appWasClose) {
        if (_campaign != null) {
            if (!appWasClose) {
                resetShowCampaign();
            }
            MRGSLog.d("MRGSAdvertising campaignComplete id: " + _campaign.getId() + " skipped: " + skipped);
            deleteCampaignResources(_campaign);
            if (showDelegate != null) {
                showDelegate.onAdvertisingFinished(skipped);
            }
            _campaign = null;
        } else if (showDelegate != null) {
            showDelegate.onAdvertisingFinished(skipped);
        }
    }

    /**
     * Clears the campaign and sets the timestamp to now, so loads within the next window skip the
     * request, and with no campaign canShowContent reports a loading error.
     */
    public void onLoadingError() {
        _campaign = null;
        lastUpdateTime = MRGS.timeUnix();
        MRGSThreadUtil.runOnUiThread(() -> {
            if (loadDelegate != null) {
                loadDelegate.onAdvertisingLoadingError();
            }
        });
    }

    /**
     * Clean up the allocated resources.
     */
    public void releaseMemory(){
        // Deletes the cached files and drops the campaign without notifying either delegate.
        if (_campaign != null) {
            deleteCampaignResources(_campaign);
            _campaign = null;
        }
    }
}
