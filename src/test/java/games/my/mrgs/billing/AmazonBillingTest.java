/*
 * Checks what MRGSBilling does on the Amazon platform when every Appstore request fails. @Before
 * starts billing through StoreTestStart and attaches a RecordingDelegate, which turns callbacks
 * into strings such as "productsError:<message>" or "failed:<sku>:<message>". The tests compare
 * those strings in order. Asynchronous answers are awaited with TestServer.waitFor, while the
 * subscription page and promo codes are checked right after the call.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;

import games.my.mrgs.MRGSPlatform;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The Amazon Appstore SDK is the real one; no Appstore runs here, so it answers every request as
 * failed and its licence check fails. An instrumented package of its own (no such classes exist)
 * gives this class a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "amazon.appstore")
public class AmazonBillingTest {
    /**
     * JUnit makes a new instance for each test, so each test starts with an empty delegate.
     */
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBilling billing;

    @Before
    public void start() throws Exception {
        billing = StoreTestStart.start(MRGSPlatform.AMAZON);
        billing.setDelegate(delegate);
    }

    @Test
    public void namesAmazonAndFindsItsLibrary() throws Exception {
        assertEquals("amazon", billing.getBillingName());
        // The one-element array lets the lambda store the answer. It is read right after the call
        // with no wait, so the callback has to run before isBillingAvailable returns.
        boolean[] available = new boolean[1];
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), a -> available[0] = a);
        assertTrue(available[0]);
    }

    @Test
    public void productsAnswerTheAppstoresFailure() throws Exception {
        // The empty request fails locally with "productsRequest with empty products". The second
        // request, given as pairs of id and type, is reported failed by the Appstore with status
        // 1. The events arrive in this order.
        billing.requestProductsInfo(StoreTestStart.request());
        billing.requestProductsInfo(StoreTestStart.request("gem", "cons", "vip", "subs"));
        TestServer.waitFor(() -> delegate.events.size() == 2);
        assertEquals("productsError:productsRequest with empty products", delegate.events.get(0));
        assertEquals("productsError:Amazon just return failed status: 1", delegate.events.get(1));
        // The request failed, so nothing was loaded and gem has no product info.
        assertNull(billing.getProductInfo("gem"));
    }

    @Test
    public void buyingAnUnloadedProductFailsAndRestoreNeedsProducts() throws Exception {
        StoreTestStart.playerInGame("player-1");
        // gem was never loaded, so buying it fails as Invalid SKU. The restore sent with it must
        // add no event of its own.
        billing.buyItem("gem", "payload");
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("failed:gem:Invalid SKU: gem"));
        // The 300 ms pause gives a late restore answer time to arrive, so the count of exactly one
        // also rules it out.
        Thread.sleep(300);
        assertEquals(delegate.events.toString(), 1, delegate.events.size());
    }

    @Test
    public void subscriptionPageOpensAndPromoCodesAreIgnored() {
        Activity activity = StoreTestStart.playerInGame("player-1");
        // The subscription manager starts an activity with the Amazon memberships page as its data
        // URI; shadowOf records that intent instead of launching it.
        billing.openSubscriptionManager(activity);
        assertEquals("https://www.amazon.com/yourmembershipsandsubscriptions",
                shadowOf(activity).getNextStartedActivity().getDataString());
        // On Amazon, redeeming a promo code leaves no delegate event.
        billing.redeemPromoCode("CODE1");
        assertTrue(delegate.events.isEmpty());
    }
}
