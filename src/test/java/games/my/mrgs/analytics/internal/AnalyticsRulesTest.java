/*
 * Tests the rules that decide which payment results reach AppsFlyer. PaymentCheck parses a server
 * answer into products, a status and flags. PaymentCheckHandler and BillingCheckHandler each take
 * an upload answer plus the request that produced it, and when the rules allow they send a
 * purchase or subscribe event. The test counts those events through their MRGS log lines, after
 * initialising the analytics instance first.
 */
package games.my.mrgs.analytics.internal;

import android.app.Application;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.List;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AnalyticsRulesTest {

    @Test
    public void paymentCheckReadsProductsStatusAndFlags() throws Exception {
        // Two products are listed but only one is kept; b differs from a only in lacking a
        // currency. Its quantity defaults to 1, status 7 maps to UNKNOWN, and with no sendToAf key
        // the AppsFlyer flag is true.
        PaymentCheck check = new PaymentCheck(new JSONObject("{\"status\":7,\"products\":[{\"productId\":\"a\",\"price\":1.5,\"currency\":\"EUR\"},"
                + "{\"productId\":\"b\",\"price\":2}]}"));
        assertEquals(1, check.getProducts().size());
        assertEquals(1, check.getProducts().get(0).getQuantity());
        assertEquals(PaymentCheck.PaymentStatus.UNKNOWN, check.getPaymentStatus());
        assertTrue(check.getShouldSendToAppsflyer());
        // isFirstClientValidation is true for status 0 and false for status 1 unless the flag says
        // true. It is false when status is absent, even with the flag set.
        assertTrue(new PaymentCheck(new JSONObject("{\"status\":0}")).isFirstClientValidation());
        assertFalse(new PaymentCheck(new JSONObject("{\"status\":1}")).isFirstClientValidation());
        assertTrue(new PaymentCheck(new JSONObject("{\"status\":1,\"isFirstClientValidation\":true}")).isFirstClientValidation());
        assertFalse(new PaymentCheck(new JSONObject("{\"isFirstClientValidation\":true}")).isFirstClientValidation());
    }

    /**
     * Reads every MRGS-tag log line that announces an AppsFlyer event, in logging order, so the
     * test sees exactly what was sent.
     */
    private static List<String> sentEvents() {
        return ShadowLog.getLogsForTag("MRGS").stream().map(l -> l.msg)
                .filter(m -> m.startsWith("MRGSAppsFlyer send event ")).collect(Collectors.toList());
    }

    /**
     * Builds the request map a handler receives: transactionId under POST, and the store item
     * JSON, possibly null, under SENDING_PARAMS.
     */
    private static MRGSMap request(String transactionId, String item) {
        MRGSMap request = new MRGSMap("POST", new MRGSMap("transactionId", transactionId));
        request.put("SENDING_PARAMS", new MRGSMap("GOOGLE_ITEM", item));
        return request;
    }

    @Test
    public void handlersForwardOnlyFirstClientSidePaymentsAndZeroTheUnpaid() throws Exception {
        ((AnalyticsImpl) MRGSAnalytics.getInstance()).init(RuntimeEnvironment.getApplication(),
                MRGServiceParams.init("777", "secret", MRGSPlatform.ANDROID), MRGSAppsFlyerParams.init("key"));
        PaymentCheckHandler payments = new PaymentCheckHandler();
        String product = "\"products\":[{\"productId\":\"gems\",\"price\":2.5,\"currency\":\"EUR\"}]";
        // Four answers that must send nothing: HTTP status 500, a request with no POST data,
        // sendToAf false, and inner status 1 without the first-validation flag.
        payments.uploadFinished("{\"status\":500,\"response\":{\"status\":0," + product + "}}", request("t1", null));
        payments.uploadFinished("{\"status\":200,\"response\":{\"status\":0," + product + "}}", new MRGSMap());
        payments.uploadFinished("{\"status\":200,\"response\":{\"status\":0,\"sendToAf\":false," + product + "}}", request("t2", null));
        payments.uploadFinished("{\"status\":200,\"response\":{\"status\":1," + product + "}}", request("t3", null));
        assertTrue(sentEvents().isEmpty());

        // A test purchase still sends af_purchase but with revenue 0.0. A first-validated
        // subscription with status 1 sends af_subscribe, also at 0.0.
        payments.uploadFinished("{\"status\":200,\"response\":{\"status\":0,\"isTestPurchase\":true," + product + "}}", request("t4", null));
        payments.uploadFinished("{\"status\":200,\"response\":{\"status\":1,\"isFirstClientValidation\":true,\"isSubscription\":true,"
                + product + "}}", request("t5", null));
        BillingCheckHandler receipts = new BillingCheckHandler();
        String subs = "{\"productId\":\"vip\",\"type\":\"subs\",\"price_amount_micros\":4990000,\"price_currency_code\":\"USD\"}";
        // A receipt answer with errorText sends nothing. The plain answer sends af_subscribe for
        // t7 with revenue 4990000 micros / 1000000 = 4.99 from the item JSON.
        receipts.uploadFinished("{\"action\":\"BankCheckReceipt\",\"status\":0,\"errorText\":\"invalid\"}", request("t6", subs));
        receipts.uploadFinished("{\"action\":\"BankCheckReceipt\",\"status\":0}", request("t7", subs));
        List<String> sent = sentEvents();
        // Exactly three events, from t4, t5 and t7 in that order.
        assertEquals(3, sent.size());
        assertTrue(sent.get(0), sent.get(0).startsWith("MRGSAppsFlyer send event af_purchase ") && sent.get(0).contains("af_revenue=0.0"));
        assertTrue(sent.get(1), sent.get(1).startsWith("MRGSAppsFlyer send event af_subscribe ") && sent.get(1).contains("af_revenue=0.0"));
        assertTrue(sent.get(2), sent.get(2).contains("af_subscribe") && sent.get(2).contains("af_order_id=t7") && sent.get(2).contains("af_revenue=4.99"));
    }
}
