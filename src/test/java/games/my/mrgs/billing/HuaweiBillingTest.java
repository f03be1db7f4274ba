/*
 * Exercises MRGSBilling on the Huawei platform against the instrumented Huawei IAP client, with a
 * RecordingDelegate collecting every callback. The SDK starts once per sandbox through
 * StoreTestStart. The static store field carries the signed-in IapClient from the first test into
 * the later ones, so only the first setup sees billing unavailable. Each setup adds the catalogue,
 * loadProducts fills MRGSBilling's product list, and buy drives a purchase from buyItem through
 * the proxy screen's pay result back to the delegate. Assertions read the delegate's event strings
 * and the requests the server received.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Huawei IAP is the stand-in store; instrumenting its package gives this class a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.huawei.hms.iap")
public class HuaweiBillingTest {
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBilling billing;
    /**
     * Static so it outlives a single test: once it is set, start skips the unavailability check
     * and the sign-in.
     */
    private static IapClient store;

    @Before
    public void start() throws Exception {
        billing = StoreTestStart.start(MRGSPlatform.HUAWEI);
        billing.setDelegate(delegate);
        if (store == null) {
            // Nobody is signed in yet: the store is not ready until the player's Huawei ID signs in.
            AtomicReference<Boolean> available = new AtomicReference<>();
            billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
            // The answer arrives through the callback, so this waits for the reference to stop
            // being null.
            TestServer.waitFor(() -> available.get() != null);
            assertFalse(available.get());
            store = Iap.getIapClient(RuntimeEnvironment.getApplication());
            store.signIn("huawei-player");
        }
        // Added before every test; gem and noads are the only catalogue entries.
        store.addProduct(new ProductInfo("gem", 0, "Gem", "A gem", 990000, "USD"));
        store.addProduct(new ProductInfo("noads", 1, "No ads", "No adverts", 2990000, "USD"));
    }

    private void loadProducts() throws Exception {
        // Arguments alternate SKU and type: gem as cons, noads as noncons, vip as subs; vip is not
        // in the catalogue.
        billing.requestProductsInfo(StoreTestStart.request("gem", "cons", "noads", "noncons", "vip", "subs"));
        // Returns once onReceiveProductsResponse has recorded "products"; tests read
        // getProductInfo only after this.
        TestServer.waitFor(() -> delegate.has("products"));
    }

    /** Buys sku and answers the store's pay screen as the user would. */
    private void buy(String sku, boolean paid) throws Exception {
        Activity game = StoreTestStart.playerInGame("player-1");
        billing.buyItem(sku, "payload-" + sku);
        // buyItem works asynchronously, so this waits until the game screen has an intent queued;
        // peek leaves it there for getNextStartedActivity.
        TestServer.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent proxy = shadowOf(game).getNextStartedActivity();
        assertEquals(HuaweiBillingProxyActivity.class.getName(), proxy.getComponent().getClassName());
        // setup runs the proxy through create, start and resume, during which it launches the
        // store's pay screen for a result.
        HuaweiBillingProxyActivity screen = Robolectric.buildActivity(HuaweiBillingProxyActivity.class, proxy).setup().get();
        ShadowActivity.IntentForResult pay = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(100, pay.requestCode);
        // answerPurchase builds the store's result data for that pay intent; with paid false the
        // result is RESULT_CANCELED, which the test below sees as a cancel.
        shadowOf(screen).receiveResult(pay.intent, paid ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                store.answerPurchase(pay.intent, paid));
        // The proxy closes once it has the answer; the outcome reaches the delegate later, so
        // callers wait for the event.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void namesHuaweiAndIsAvailableOnceConnected() throws Exception {
        assertEquals("huawei", billing.getBillingName());
        AtomicReference<Boolean> available = new AtomicReference<>();
        // The sign-in has already happened in start, so both the callback and the synchronous form
        // report true.
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
        TestServer.waitFor(() -> available.get() != null);
        assertTrue(available.get());
        assertTrue(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void productsComeFromTheStoreCatalogue() throws Exception {
        loadProducts();
        // Only vip is invalid; gem and noads are the 2 valid items.
        assertEquals(Arrays.asList("vip"), delegate.products.getInvalidItems());
        assertEquals(2, delegate.products.getValidItems().size());
        assertEquals("990000", billing.getProductInfo("gem").getPriceMicros());
        // noads comes back as noncons, the type it was requested with.
        assertEquals("noncons", billing.getProductInfo("noads").getType());
    }

    @Test
    public void paidPurchaseIsCheckedByServerAndConsumedUnpaidIsCancelled() throws Exception {
        loadProducts();
        buy("gem", true);
        TestServer.waitFor(() -> delegate.has("success:gem"));
        // One BankCheckReceipt request must arrive within the 20_000 limit; its GET parameter sq
        // names the product.
        assertEquals("gem", StoreTestStart.server.await("BankCheckReceipt", 1, 20_000).get(0).get.get("sq"));
        buy("gem", false);
        TestServer.waitFor(() -> delegate.has("cancelled:gem:User canceled purchase"));
    }

    @Test
    public void restoreReportsOwnedPurchasesThenCompletes() throws Exception {
        loadProducts();
        buy("noads", true);
        TestServer.waitFor(() -> delegate.has("success:noads"));
        // Clears the purchase events so the list below holds only what restore reports.
        delegate.events.clear();
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
        // Exact, ordered list: the owned noads comes back as a success with empty error text, and
        // completion comes last.
        assertEquals(Arrays.asList("success:noads:", "restored"), delegate.events);
    }

    @Test
    public void subscriptionManagerOpensTheStoreAndPromoCodesAreIgnored() {
        Activity activity = StoreTestStart.playerInGame("player-1");
        billing.openSubscriptionManager(activity);
        Intent opened = shadowOf(activity).getNextStartedActivity();
        assertEquals(IapClient.ACTION_STORE, opened.getAction());
        // getIntExtra falls back to 0, so this also proves the type extra is set.
        assertEquals(2, opened.getIntExtra("type", 0));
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
        // 128 copies of U+0436 are 128 chars but 256 UTF-8 bytes, so the refusal against MAX 255
        // comes though the char count is below it.
        billing.buyItem("gem", new String(new char[128]).replace('\0', '\u0436'));
        billing.requestProductsInfo(StoreTestStart.request());
        // 5 events: "products" from loadProducts, the three refused purchases and the
        // productsError of the empty request.
        TestServer.waitFor(() -> delegate.events.size() == 5);
        assertTrue(delegate.events.toString(), delegate.has("failed:gem:[MRGS] BuyItem: current user is unknown!"));
        assertTrue(delegate.has("failed:nothing:Invalid SKU: nothing"));
        assertTrue(delegate.has("failed:gem:[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"));
        assertTrue(delegate.has("productsError:productsRequest with empty products"));
    }
}
