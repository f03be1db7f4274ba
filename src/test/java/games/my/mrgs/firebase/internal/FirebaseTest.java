/*
 * Drives the Firebase analytics bridge end to end. Each test pushes data through the SDK's public
 * entry points: events, user properties, history purchases and bank-check receipts. It then polls
 * the events that Firebase's analytics connector hands to a listener. start() starts the SDK only
 * while the static connector is still null. The connector and the logged list are static and
 * shared between tests, so later tests also see earlier events and match them by name and
 * parameter text rather than by position.
 */
package games.my.mrgs.firebase.internal;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.android.billingclient.api.PurchaseHistoryRecord;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;

import games.my.mrgs.MRGS;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase;
import games.my.mrgs.metrics.MetricsCenter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AnalyticsTestServer;
import standin.PlayBillingStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebaseTest {
    /** Events Firebase Analytics logged, as its connector hands them to listeners: name and params. */
    private static final List<Bundle> logged = new CopyOnWriteArrayList<>();
    private static AnalyticsConnector connector;

    @Before
    public void start() throws Exception {
        if (connector == null) {
            // 65 × 60 = 3900 seconds of cumulative session time are stored before the start; the
            // last test expects this to cross the 30- and 60-minute marks but not the 120-minute
            // one.
            MRGS.setUserDefaults("allSessionKey", 65 * 60L);
            AnalyticsTestServer.startSdk();
            connector = FirebaseApp.getInstance().get(AnalyticsConnector.class);
            connector.registerAnalyticsConnectorListener("clx", (id, event) -> logged.add(event));
            Robolectric.buildActivity(Activity.class).setup();
        }
    }

    /**
     * Counts logged events whose "name" matches and whose params bundle, as text, contains every
     * given key=value fragment; with no fragments only the name is checked. Matching is by
     * substring, so "value=3.98" would also match "value=3.981".
     */
    static long count(String name, String... params) {
        return logged.stream().filter(e -> name.equals(e.getString("name"))
                && java.util.Arrays.stream(params).allMatch(String.valueOf(e.getBundle("params"))::contains)).count();
    }

    @Test
    public void sendsEventsSetsUserPropertiesAndGivesAppInstanceId() throws Exception {
        MRGSFirebaseAnalytics firebase = MRGSFirebaseAnalytics.getInstance();
        Map<String, Object> params = new HashMap<>();
        params.put("level", 7);
        params.put("hero", "mage");
        params.put("score", 1.5f);
        params.put("playtime", 42L);
        // The long "playtime" entry is expected to be dropped, while the int, String and float
        // entries arrive as level=7, hero=mage and score=1.5.
        firebase.sendEvent("level_done", params);
        Bundle bundle = new Bundle();
        bundle.putString("item", "sword");
        firebase.sendEvent("item_found", bundle);
        firebase.setUserProperty("guild", "north");
        AtomicReference<String> appInstanceId = new AtomicReference<>();
        firebase.getAppInstanceId(appInstanceId::set);

        // The wait also covers the asynchronous app instance id callback and the user property
        // that the connector reports.
        TestServer.waitFor(() -> count("level_done", "level=7", "hero=mage", "score=1.5") == 1
                && count("item_found", "item=sword") == 1 && appInstanceId.get() != null
                && "north".equals(connector.getUserProperties(false).get("guild")));
        assertFalse(String.valueOf(logged).contains("playtime"));
        assertFalse(appInstanceId.get().isEmpty());
    }

    @Test
    public void purchasesBecomeValidPurchaseTierAndWindowEventsAndSessionsAreCounted() throws Exception {
        String chest = "{\"orderId\":\"GPA.21\",\"packageName\":\"com.my.evolution2\",\"productId\":\"gold_chest\",\"purchaseToken\":\"tok-21\"}";
        // A Play purchase-history record for gold_chest goes in through the metrics center; the
        // test expects it logged with value 54.99 and as a first payment.
        MetricsCenter.getInstance().addHistoryPurchaseEvent(new InAppHistoryPurchase(new PurchaseHistoryRecord(chest, "sig"), "inapp"));
        TestServer.waitFor(() -> count("mrgs_valid_inapp_purchase", "sku=gold_chest", "value=54.99", "is_first_payment=1") == 1
                && count("mrgs_valid_inapp_50_dollars_plus") == 1 && count("UniquePurchases1d", "sku=gold_chest") == 1
                && count("Purchases90D", "sku=gold_chest") == 1);
        // 54.99 reaches the 50-dollar tier but not the 100-dollar one.
        assertEquals(0, count("mrgs_valid_inapp_100_dollars_plus"));

        String item = "{\"productId\":\"gems_100\",\"type\":\"inapp\",\"price_amount_micros\":1990000,\"price_currency_code\":\"EUR\"}";
        // A bank-check receipt for gems_100 at 1.99 EUR with quantity 2; its receipt data carries
        // a signature made by the billing test helper.
        MRGSTransferManager.addToSendingBuffer(new MRGSRequest.BankCheckReceipt(false)
                .setGooglePurchaseInfo(item, "{\"orderId\":\"GPA.22\"}", "sig").setPrice(1.99, "EUR")
                .setProductSku("gems_100")
                .setTransactionReceipt(new JSONObject().put("data", "{\"productId\":\"gems_100\"}").put("signature", PlayBillingStandIn.sign("{\"productId\":\"gems_100\"}")).toString()).setUserId("player-1").setTransactionId("GPA.22").setQuantity(2));
        // The event keeps the local price and currency and reports value as price times quantity:
        // 1.99 × 2 = 3.98.
        TestServer.waitFor(() -> count("mrgs_valid_inapp_purchase", "sku=gems_100", "price_local=1.99", "currency_local=EUR", "value=3.98") == 1
                && count("Purchases7D", "sku=gems_100") == 1);

        // These follow from the stored 3900 seconds: the 30- and 60-minute marks are passed, the
        // 120-minute one is not.
        TestServer.waitFor(() -> count("mrgs_cumulative_session_time_30min") == 1 && count("mrgs_cumulative_session_time_60min") == 1);
        assertEquals(0, count("mrgs_cumulative_session_time_120min"));
    }
}
