/*
 * Drives the custom adapter through the mediation SDK's adapter interfaces against a local test
 * server. It covers a failed and then a successful init, then load, show and close of an
 * interstitial and of a rewarded video, and finally a load with no campaign available. Listener
 * proxies record each callback's name, plus any error code, into events. The test consumes events
 * with remove(0) or polls them with waitFor, so the asserted callback order is part of what is
 * checked.
 */
package com.ironsource.adapters.custom.mrgs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import com.ironsource.mediationsdk.LoadWhileShowSupportState;
import com.ironsource.mediationsdk.adunit.adapter.listener.InterstitialAdListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.NetworkInitializationListener;
import com.ironsource.mediationsdk.adunit.adapter.listener.RewardedVideoAdListener;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdData;
import com.ironsource.mediationsdk.adunit.adapter.utility.AdapterErrorType;
import com.ironsource.mediationsdk.model.NetworkSettings;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.controllers.VideoAdsController;
import games.my.mrgs.internal.config.MRGSRemoteConfig;

import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.AdsStandIn;
import standin.MRGSServerStandIn;
import standin.TestActivities;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the mediation SDK's part. The adapter starts the SDK itself here, so this class runs in a
 * sandbox of its own (its own instrumented package list) where the SDK is not started yet.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.ironsource.adapters.custom.mrgs")
public class MRGSCustomAdapterTest {
    /**
     * Callbacks are added from other threads while the test thread polls and reads this list, so a
     * copy-on-write list lets adds and reads overlap.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Test
    public void adapterStartsMrgsAndServesInterstitialAndRewardedVideo() throws Exception {
        MRGSServerStandIn server = new MRGSServerStandIn(TestServer.APP_ID, TestServer.SECRET).start();
        AdsStandIn.register(server);
        // The remote config entry turns loadWhileShow on, and the test later expects the adapter
        // to report load-while-show by network.
        server.app().remoteConfig.put("ironSourceAdapter", new JSONObject().put("loadWhileShow", true));
        MRGService.getInstance().setHost(server.url());
        // The SDK must not be running yet, so that the adapter's init is what starts it.
        assertFalse(MRGService.getInstance().isInitialized());

        // the dashboard's settings of the custom network
        JSONObject app = new JSONObject().put("customNetwork", "mrgs")
                .put("customNetworkPackage", "com.ironsource.adapters.custom.mrgs")
                .put("customNetworkAdapterName", "MRGSCustomAdapter");
        // Bad settings carry only the app id under mrgs, with no ":secret" part, and init must
        // fail with code 1002 without starting the SDK. Copying app through toString leaves app
        // itself unchanged for the good settings built below.
        NetworkSettings bad = settings(new JSONObject(app.toString()).put("mrgs", TestServer.APP_ID));
        MRGSCustomAdapter adapter = new MRGSCustomInterstitial(bad).getNetworkAdapter();
        // The "interstitial" ad unit given here is later expected to reach the server as
        // isrcAdUnit.
        AdData adData = new AdData(null, Collections.emptyMap(), Collections.singletonMap("adUnit", "interstitial"));
        adapter.init(adData, RuntimeEnvironment.getApplication(), listener(NetworkInitializationListener.class));
        // remove(0) consumes the first event, so later checks see only newer events.
        assertEquals("onInitFailed 1002", events.remove(0));
        assertFalse(MRGService.getInstance().isInitialized());

        // Good settings join the app id and secret with a colon under the same mrgs key.
        NetworkSettings good = settings(app.put("mrgs", TestServer.APP_ID + ":" + TestServer.SECRET));
        MRGSCustomInterstitial interstitial = new MRGSCustomInterstitial(good);
        adapter.init(adData, RuntimeEnvironment.getApplication(), listener(NetworkInitializationListener.class));
        assertEquals("onInitSuccess", events.remove(0));
        assertTrue(MRGService.getInstance().isInitialized());
        // Waiting until the remote config has been fetched makes sure the loadWhileShow entry is
        // in place before the state is checked.
        TestServer.waitFor(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        assertEquals(LoadWhileShowSupportState.LOAD_WHILE_SHOW_BY_NETWORK, adapter.getLoadWhileShowSupportedState(good));

        ActivityController<Activity> screen = TestActivities.start();
        interstitial.loadAd(adData, screen.get(), listener(InterstitialAdListener.class));
        TestServer.waitFor(() -> events.contains("onAdLoadSuccess"));
        // The campaign-check request must carry the interstitial instance id from the settings
        // (inst1), the ad unit from adData, and an attConsent field.
        assertTrue(server.received("iuas_check_campaign").stream().anyMatch(r -> "inst1".equals(r.post.get("isrcInstanceId"))
                && "interstitial".equals(r.post.get("isrcAdUnit")) && r.post.containsKey("attConsent")));
        assertTrue(interstitial.isAdAvailable(adData));
        interstitial.showAd(adData, listener(InterstitialAdListener.class));
        closeShownAd(screen.get());
        TestServer.waitFor(() -> events.contains("onAdClosed"));
        // Opened must be the event recorded right before closed.
        assertEquals("onAdOpened", events.get(events.indexOf("onAdClosed") - 1));

        // Clearing makes the indexes below count only the rewarded video's events.
        events.clear();
        MRGSCustomRewardedVideo rewarded = new MRGSCustomRewardedVideo(good);
        rewarded.loadAd(adData, screen.get(), listener(RewardedVideoAdListener.class));
        TestServer.waitFor(() -> events.contains("onAdLoadSuccess"));
        rewarded.showAd(adData, listener(RewardedVideoAdListener.class));
        closeShownAd(screen.get());
        TestServer.waitFor(() -> events.contains("onAdRewarded"));
        // Rewarded must come directly after closed.
        assertEquals(events.indexOf("onAdClosed") + 1, events.indexOf("onAdRewarded"));

        // no campaign on the server: the load fails (no fill)
        JSONObject video = AdsStandIn.campaigns.remove(2);
        interstitial.loadAd(adData, screen.get(), listener(InterstitialAdListener.class));
        TestServer.waitFor(() -> events.contains("onAdLoadFailed 1"));
        // Campaign 2 goes back into the shared campaigns map once the failed load is seen.
        AdsStandIn.campaigns.put(2, video);
        screen.pause().stop();
        server.stop();
    }

    /**
     * Puts the instance ids inst1 (interstitial) and rv1 (rewarded video) under the same mrgs key
     * the app settings use.
     */
    private static NetworkSettings settings(JSONObject app) throws Exception {
        NetworkSettings settings = new NetworkSettings("MRGS");
        settings.setApplicationSettings(app);
        settings.setInterstitialSettings(new JSONObject().put("mrgs", "inst1"));
        settings.setRewardedVideoSettings(new JSONObject().put("mrgs", "rv1"));
        return settings;
    }

    private static void closeShownAd(Activity screen) {
        // getNextStartedActivity pops the intent the show started, so each call must follow its
        // own show.
        Intent shown = shadowOf(screen).getNextStartedActivity();
        // the adapter's adverts ask for video campaigns
        Activity ad = Robolectric.buildActivity(VideoAdsController.VideoAdsActivity.class, shown).setup().get();
        ((ViewGroup) ((ViewGroup) ad.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(1).performClick();
    }

    /** A listener of the mediation SDK that notes each call (with the error code of failures). */
    private <T> T listener(Class<T> type) {
        // One handler answers every method and returns null.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            // An Integer first argument followed by more arguments is taken as an error code, as
            // in "onInitFailed 1002". When the first argument is an AdapterErrorType, the second
            // argument holds the code, giving "onAdLoadFailed 1". Calls with one argument or none
            // record the bare method name.
            String code = args != null && args.length > 1 && args[0] instanceof Integer ? " " + args[0]
                    : args != null && args.length > 1 && args[0] instanceof AdapterErrorType ? " " + args[1] : "";
            events.add(method.getName() + code);
            return null;
        }));
    }
}
