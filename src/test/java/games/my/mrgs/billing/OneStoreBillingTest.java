/*
 * Exercises MRGSBilling on the ONE store platform against the instrumented PurchaseClient, whose
 * catalogue and whether the user pays are set through static calls before each test. start waits
 * until billing reports the store connected; the SDK itself starts only once per sandbox through
 * StoreTestStart. Tests load products, buy with or without payment, restore and check refusals.
 * They read the RecordingDelegate's events and the requests the server received.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;

import com.gaa.sdk.iap.ProductDetail;
import com.gaa.sdk.iap.PurchaseClient;

import games.my.mrgs.MRGSPlatform;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** ONE store is the stand-in store; instrumenting its package gives this class a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.gaa.sdk")
public class OneStoreBillingTest {
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBilling billing;

    @Before
    public void start() throws Exception {
        billing = StoreTestStart.start(MRGSPlatform.ONESTORE);
        billing.setDelegate(delegate);
        // Each test begins with the user declining to pay; tests that need a purchase switch this
        // on.
        PurchaseClient.setUserPays(false);
        // Prices are in micros: 1200_000000 is 1200 KRW, asserted below as "1200 ₩" and
        // "1200000000".
        PurchaseClient.addProduct(new ProductDetail("gem", "Gem", 1200_000000L, "KRW", "inapp"));
        PurchaseClient.addProduct(new ProductDetail("premium", "Premium", 5000_000000L, "KRW", "inapp"));
        PurchaseClient.addProduct(new ProductDetail("club", "Club", 3000_000000L, "KRW", "subscription"));
        // The connection is made asynchronously, so the synchronous check is polled until it turns
        // true.
        TestServer.waitFor(() -> billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
    }

    private void loadProducts() throws Exception {
        // SKU and type pairs; vip is not in the catalogue, and premium, an inapp entry, is
        // requested as noncons.
        billing.requestProductsInfo(StoreTestStart.request("gem", "cons", "vip", "subs", "premium", "noncons", "club", "subs"));
        TestServer.waitFor(() -> delegate.has("products"));
    }

    @Test
    public void namesOneStoreAndIsAvailableOnceConnected() {
        assertEquals("onestore", billing.getBillingName());
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
        // Read without waiting: start has already connected, so the callback has run before the
        // call returns.
        assertTrue(available.get());
    }

    @Test
    public void productsComeFromTheStoreCatalogue() throws Exception {
        loadProducts();
        assertEquals(Arrays.asList("vip"), delegate.products.getInvalidItems());
        assertEquals("1200 ₩", billing.getProductInfo("gem").getPrice());
        assertEquals("1200000000", billing.getProductInfo("gem").getPriceMicros());
        // premium reports the requested noncons rather than the catalogue's inapp kind.
        assertEquals("noncons", billing.getProductInfo("premium").getType());
    }

    @Test
    public void paidPurchaseIsCheckedByServerAndConsumedUnpaidIsCancelled() throws Exception {
        loadProducts();
        StoreTestStart.playerInGame("player-1");
        billing.buyItem("gem", "payload");
        // The user does not pay yet, so this attempt ends as a cancel.
        TestServer.waitFor(() -> delegate.has("cancelled:gem:User canceled purchase"));
        PurchaseClient.setUserPays(true);
        billing.buyItem("gem", "payload");
        // Waiting for either outcome also ends the wait on a failure; the assert then prints all
        // events.
        TestServer.waitFor(() -> delegate.has("success:gem") || delegate.has("failed:gem"));
        assertTrue(delegate.events.toString(), delegate.has("success:gem:"));
        // The receipt check is a POST whose billing field names the store.
        assertEquals("onestore", StoreTestStart.server.await("BankCheckReceipt", 1, 20_000).get(0).post.get("billing"));
    }

    @Test
    public void restoreWithNothingOwnedCompletes() throws Exception {
        loadProducts();
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
    }

    @Test
    public void paidSubscriptionIsAcknowledgedAndRestored() throws Exception {
        loadProducts();
        StoreTestStart.playerInGame("player-1");
        PurchaseClient.setUserPays(true);
        billing.buyItem("club");
        // club, a subscription, has to succeed before restore is asked.
        TestServer.waitFor(() -> delegate.has("success:club:"));
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
    }

    @Test
    public void subscriptionManagerOpensTheStore() {
        Activity activity = StoreTestStart.playerInGame("player-1");
        billing.openSubscriptionManager(activity);
        // The subscription manager is opened as a onestore URI.
        assertEquals("onestore://subscriptions", shadowOf(activity).getNextStartedActivity().getDataString());
        billing.redeemPromoCode("CODE1");
        assertTrue(delegate.events.isEmpty());
    }

    @Test
    public void purchasesAreRefusedBeforeTheStoreWithoutUserProductOrShortPayload() throws Exception {
        loadProducts();
        StoreTestStart.playerInGame(null);
        billing.buyItem("gem");
        StoreTestStart.playerInGame("player-1");
        billing.buyItem("nothing");
        billing.buyItem("gem", new String(new char[128]).replace('\0', '\u0436'));
        billing.requestProductsInfo(StoreTestStart.request());
        // 5 events: products from loadProducts, three refused purchases and the empty request's
        // productsError.
        TestServer.waitFor(() -> delegate.events.size() == 5);
        assertTrue(delegate.events.toString(), delegate.has("failed:gem:[MRGS] BuyItem: current user is unknown!"));
        assertTrue(delegate.has("failed:nothing:Invalid SKU: nothing"));
        assertTrue(delegate.has("failed:gem:[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"));
        assertTrue(delegate.has("productsError:productsRequest with empty products"));
    }
}
