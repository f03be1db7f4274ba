/*
 * Runs the analytics stack against a local analytics server and checks what reaches AppsFlyer.
 * Before each test the server starts and both lifecycle watchers are registered on the
 * application, so activity starts are seen. Success is read from logs: sent() needs an AppsFlyer
 * SDK line saying the event was tracked, plus an MRGS line naming the event with every expected
 * key=value. Each check polls until both lines appear. The tests cover direct events, ids,
 * attribution and deep links, then payments, metrics, ad revenue and session-time milestones.
 */
package games.my.mrgs.analytics.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.PurchaseHistoryRecord;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricsCenter;
import games.my.mrgs.tracker.Tracker;

import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.AnalyticsTestServer;
import standin.PlayBillingStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsTest {

    @Before
    public void start() throws Exception {
        AnalyticsTestServer.start();
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleWatcher.getInstance());
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(LifecycleWatcher.getInstance());
    }

    /** AppsFlyer took the event and the SDK sent it with these values. */
    static boolean sent(String event, String... values) {
        // The SDK side is matched by tag prefix and message suffix; the expected values are
        // matched as substrings of the MRGS line, so their order and any extra keys do not matter.
        boolean reached = ShadowLog.getLogs().stream()
                .anyMatch(l -> l.tag.startsWith("AppsFlyer_") && l.msg.endsWith("sendTrackingWithEvent: " + event));
        return reached && ShadowLog.getLogsForTag("MRGS").stream().anyMatch(l -> l.msg.startsWith("MRGSAppsFlyer send event " + event + " ")
                && java.util.Arrays.stream(values).allMatch(l.msg::contains));
    }

    @Test
    public void appsFlyerSendsEventsAndGivesIdsAndAttribution() throws Exception {
        MRGSAppsFlyer appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        // A string argument is expected as af_content, and a map as its own key=value pairs, as
        // the wait below checks.
        appsFlyer.sendEvent("tutorial_done", "step 5");
        appsFlyer.sendEvent("level_up", Collections.singletonMap("level", 7));
        TestServer.waitFor(() -> sent("tutorial_done", "af_content=step 5") && sent("level_up", "level=7"));

        // The AppsFlyer id must be non-empty and equal to the one MRGServiceImpl reports.
        assertFalse(appsFlyer.getAppsFlyerId().isEmpty());
        assertEquals(appsFlyer.getAppsFlyerId(), ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId());
        assertEquals("evo-af-user-76", appsFlyer.getCustomerUserId()); // stored before the SDK started
        // Setting the user id updates the customer user id until forceCustomerUserId is called;
        // after that, later user ids no longer replace the forced value.
        MRGSUsers.getInstance().setUserId("evo-af-user-77");
        assertEquals("evo-af-user-77", appsFlyer.getCustomerUserId());
        MRGSAppsFlyer.forceCustomerUserId("player-42");
        MRGSUsers.getInstance().setUserId("evo-af-user-78");
        assertEquals("player-42", appsFlyer.getCustomerUserId());

        List<String> attribution = new CopyOnWriteArrayList<>();
        appsFlyer.setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            public void onConversionDataSuccess(String data) { attribution.add("conversion " + data); }
            public void onConversionDataFail(String error) { attribution.add("conversion failed " + error); }
            public void onAppOpenAttribution(String data) { attribution.add("open " + data); }
            public void onAttributionFailure(String error) { attribution.add("open failed " + error); }
        });
        // Triggers app-open attribution from a URI; the listener must receive an open callback
        // whose data contains the campaign value.
        AppsFlyerLib.getInstance().performOnAppAttribution(RuntimeEnvironment.getApplication(), URI.create("evolution2://open?campaign=spring"));
        TestServer.waitFor(() -> attribution.stream().anyMatch(a -> a.startsWith("open {") && a.contains("spring")));

        List<DeepLinkResult> deepLinks = new CopyOnWriteArrayList<>();
        appsFlyer.setDeepLinkListener(deepLinks::add);
        // A VIEW intent carrying deep_link_value must reach the deep-link listener with status
        // FOUND and that value.
        Activity activity = Robolectric.buildActivity(Activity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse("evolution2://open?deep_link_value=arena"))).setup().get();
        AppsFlyerLib.getInstance().performOnDeepLinking(activity.getIntent(), activity);
        TestServer.waitFor(() -> !deepLinks.isEmpty());
        assertEquals(DeepLinkResult.Status.FOUND, deepLinks.get(0).getStatus());
        assertEquals("arena", deepLinks.get(0).getDeepLink().getDeepLinkValue());
    }

    @Test
    public void paymentsMetricsAdRevenueAndSessionsReachAppsFlyer() throws Exception {
        // The purchase holds quantity 2 of gems_100. The expected af_revenue 3.98 is 2 × 1.99, the
        // per-unit price the receipt below uses for that product, and af_order_id is expected to
        // be the purchase token rather than the orderId.
        String purchase = "{\"orderId\":\"GPA.11\",\"packageName\":\"com.my.evolution2\",\"productId\":\"gems_100\",\"purchaseToken\":\"tok-11\",\"quantity\":2}";
        MetricsCenter.getInstance().addHistoryPurchaseEvent(new InAppHistoryPurchase(new PurchaseHistoryRecord(purchase, "sig"), "inapp"));
        // A subs history record with no quantity is expected as af_start_trial, keyed by its
        // purchase token.
        String trial = "{\"orderId\":\"GPA.12\",\"packageName\":\"com.my.evolution2\",\"productId\":\"vip_month\",\"purchaseToken\":\"tok-12\"}";
        MetricsCenter.getInstance().addHistoryPurchaseEvent(new InAppHistoryPurchase(new PurchaseHistoryRecord(trial, "sig"), "subs"));
        String item = "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}";
        // A receipt check queued through the transfer manager, with a signed receipt. It must
        // produce af_purchase with the transaction id GPA.13 as order id and revenue 1.99.
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false)
                .setGooglePurchaseInfo(item, "{\"orderId\":\"GPA.13\"}", "sig").setPrice(1.99, "EUR")
                .setProductSku("gems_100")
                .setTransactionReceipt(new JSONObject().put("data", "{\"productId\":\"gems_100\"}").put("signature", PlayBillingStandIn.sign("{\"productId\":\"gems_100\"}")).toString()).setUserId("player-1").setTransactionId("GPA.13").setQuantity(1));
        TestServer.waitFor(() -> sent("af_purchase", "af_order_id=tok-11", "af_revenue=3.98", "af_currency=EUR", "af_quantity=2")
                && sent("af_start_trial", "af_content_id=vip_month", "af_order_id=tok-12")
                && sent("af_purchase", "af_order_id=GPA.13", "af_revenue=1.99"));

        // Metric 42 with value 3, level 5 and object 9 is expected as an event named "42" carrying
        // those three values.
        MRGSMetrics.addMetric(42, 3, 5, 9);
        // Ad revenue is expected as af_ad_revenue, with the first argument as the network name and
        // 0.02 as the revenue.
        Tracker.getInstance().trackAdRevenue("applovin", "ironsource", "USD", 0.02, Collections.singletonMap("placement", "main"));
        TestServer.waitFor(() -> sent("42", "value=3", "af_level=5", "objectId=9")
                && sent("af_ad_revenue", "af_adrev_network_name=applovin", "af_revenue=0.02"));

        // 31 * 60 = 1860 stored session seconds is past 30 minutes, so the next activity start
        // must send the 30-minute milestone.
        MRGS.setUserDefaults("allSessionKey", 31 * 60L);
        Robolectric.buildActivity(Activity.class).setup();
        TestServer.waitFor(() -> sent("mrgs_cumulative_session_time_30min"));
        // 61 * 60 = 3660 passes the 60-minute mark. Here an online action in the sending buffer,
        // not an activity start, must trigger the milestone.
        MRGS.setUserDefaults("allSessionKey", 61 * 60L);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "online")));
        TestServer.waitFor(() -> sent("mrgs_cumulative_session_time_60min"));
    }
}
