/*
 * Checks three purchase and retention rules of the Firebase analytics layer. The first is how a
 * payment-check JSON answer is filtered into products. The second is which dollar tiers a
 * validated purchase adds on top of the base purchase event. The third is how the registration
 * windows bound an age in seconds. The tier test starts the SDK, records event names through the
 * analytics connector listener, and counts them once the last expected event has arrived.
 */
package games.my.mrgs.firebase.internal;

import android.app.Application;
import android.os.Bundle;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.connector.AnalyticsConnector;

import games.my.mrgs.MRGS;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.AnalyticsTestServer;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class FirebaseRulesTest {

    @Test
    public void paymentCheckNeedsEveryProductFieldButQuantity() throws Exception {
        PaymentCheck check = new PaymentCheck(new JSONObject("{\"status\":0,\"isFirstPaymentUser\":true,\"products\":["
                + "{\"productId\":\"a\",\"price\":1,\"currency\":\"USD\",\"paymentAmount\":1},{\"productId\":\"b\",\"price\":1,\"currency\":\"USD\"}]}"));
        // Product "b" has no paymentAmount, so only "a" is kept; "a" has no quantity, which the
        // check reads as 1.
        assertEquals(1, check.getProducts().size());
        assertEquals(1, check.getProducts().get(0).getQuantity());
        assertTrue(check.isFirstPaymentUser());
        // isFirstClientValidation is absent from this JSON, yet a status of 0 is expected to make
        // it true.
        assertTrue(check.isFirstClientValidation());
        // With a status of -1 the flag stays false even though the JSON sets it to true.
        assertFalse(new PaymentCheck(new JSONObject("{\"status\":-1,\"isFirstClientValidation\":true}")).isFirstClientValidation());
    }

    @Test
    public void priceTiersAddUpAboveTheirThresholds() throws Exception {
        AnalyticsTestServer.startSdk();
        FirebaseAnalyticsImpl firebase = (FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance();
        List<String> logged = new CopyOnWriteArrayList<>();
        FirebaseApp.getInstance().get(AnalyticsConnector.class)
                .registerAnalyticsConnectorListener("clx", (id, event) -> logged.add(event.getString("name")));
        // Each price is one cent above a tier edge, except 4.8, which sits exactly on the lowest
        // edge.
        for (double price : new double[]{4.8, 4.81, 9.81, 49.81, 99.81}) {
            firebase.trackPurchase("sku", price, "USD", price, 1, false, false);
        }
        // The 100-dollar tier comes only from the last price, so this wait ends after the final
        // purchase has been processed.
        TestServer.waitFor(() -> logged.stream().filter("mrgs_valid_inapp_purchase"::equals).count() == 5
                && logged.contains("mrgs_valid_inapp_100_dollars_plus"));
        // Tiers add up: 4.8 reaches no tier, 4.81 only the 5-dollar tier, and 99.81 all four,
        // giving counts of 4, 3, 2 and 1.
        assertEquals(4, logged.stream().filter("mrgs_valid_inapp_5_dollars_plus"::equals).count());
        assertEquals(3, logged.stream().filter("mrgs_valid_inapp_10_dollars_plus"::equals).count());
        assertEquals(2, logged.stream().filter("mrgs_valid_inapp_50_dollars_plus"::equals).count());
        assertEquals(1, logged.stream().filter("mrgs_valid_inapp_100_dollars_plus"::equals).count());
    }

    @Test
    public void windowsCountFromRegistrationUpToTheirLastSecond() {
        FirebaseAnalyticsImpl firebase = (FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance();
        int now = MRGS.timeUnix();
        int day = (int) TimeUnit.DAYS.toSeconds(1);
        // A registration one second short of a day ago is inside the first day; two seconds over a
        // day is outside, the extra second absorbing a clock tick between reading now and the
        // call.
        assertTrue(firebase.isFirstDayAfterRegistration(now - day + 1));
        assertFalse(firebase.isFirstDayAfterRegistration(now - day - 2));
        // A registration time in the future is outside the window.
        assertFalse(firebase.isFirstDayAfterRegistration(now + 60));
        assertTrue(firebase.isFirstWeekAfterRegistration(now - 7 * day + 1));
        assertFalse(firebase.isFirstWeekAfterRegistration(now - 7 * day - 2));
        assertTrue(firebase.isTwoWeeksAfterRegistration(now - 14 * day + 1));
        assertFalse(firebase.isFirstMonthAfterRegistration(now - 28 * day - 2));
        assertTrue(firebase.isThreeMonthAfterRegistration(now - 90 * day + 1));
        assertFalse(firebase.isThreeMonthAfterRegistration(now - 90 * day - 2));
    }
}
