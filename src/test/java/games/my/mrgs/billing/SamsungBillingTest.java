/*
 * Exercises MRGSBilling on the Samsung platform in TEST mode against the instrumented IapHelper.
 * The helper is fetched fresh each setup and reset to a non-paying user with a catalogue of gem
 * and vip. The SDK starts once per sandbox through StoreTestStart, so the Samsung params passed in
 * start take effect only on that first start. Tests cover availability, products, paid and
 * declined purchases, restore and refusals, all read from the RecordingDelegate's events.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;

import games.my.mrgs.MRGSPlatform;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Samsung IAP helper is the stand-in store; instrumenting its package gives this class a sandbox of its own. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.samsung.android.sdk.iap")
public class SamsungBillingTest {
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBilling billing;
    private IapHelper store;

    @Before
    public void start() throws Exception {
        billing = StoreTestStart.start(MRGSPlatform.SAMSUNG, MRGSSamsungBillingParams.init(MRGSSamsungBillingParams.OperationMode.TEST));
        billing.setDelegate(delegate);
        store = IapHelper.getInstance(RuntimeEnvironment.getApplication());
        // Each test starts with the user declining to pay.
        store.setUserPays(false);
        store.addProduct(new ProductVo("gem", "Gem", "A gem", 0.99, "USD", "item", true));
        store.addProduct(new ProductVo("vip", "VIP", "Monthly", 4.99, "USD", "subscription", false));
    }

    private void loadProducts() throws Exception {
        billing.requestProductsInfo(StoreTestStart.request("gem", "cons", "vip", "subs", "box", "cons"));
        TestServer.waitFor(() -> delegate.has("products"));
    }

    @Test
    public void namesSamsungAndIsAvailableWhenTheStoreAppIsInstalled() {
        assertEquals("samsung", billing.getBillingName());
        // Unavailable until the Samsung store app's package is installed in the shadow package
        // manager.
        assertFalse(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
        PackageInfo storeApp = new PackageInfo();
        storeApp.packageName = "com.sec.android.app.samsungapps";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(storeApp);
        assertTrue(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void productsAreTheRequestedOnesAndTheMissingAreInvalid() throws Exception {
        // kit is in the catalogue but not requested, so it stays out of the valid items.
        store.addProduct(new ProductVo("kit", "Kit", "Not asked for", 1.99, "USD", "item", true));
        loadProducts();
        // 2 valid items, gem and vip; box is requested but missing, so it is the only invalid one.
        assertEquals(2, delegate.products.getValidItems().size());
        assertEquals(Arrays.asList("box"), delegate.products.getInvalidItems());
        // 0.99 USD becomes 990000 micros: 0.99 × 1,000,000.
        assertEquals("990000", billing.getProductInfo("gem").getPriceMicros());
        assertEquals("USD", billing.getProductInfo("gem").getCurrency());
        assertEquals("subs", billing.getProductInfo("vip").getType());
    }

    @Test
    public void paidPurchaseIsCheckedByServerAndConsumedUnpaidIsCancelled() throws Exception {
        loadProducts();
        StoreTestStart.playerInGame("player-1");
        billing.buyItem("gem");
        // The first attempt, without a payload, is declined and reported as cancelled.
        TestServer.waitFor(() -> delegate.has("cancelled:gem:User canceled purchase"));
        store.setUserPays(true);
        billing.buyItem("gem", "payload");
        TestServer.waitFor(() -> delegate.has("success:gem") || delegate.has("failed:gem"));
        assertTrue(delegate.events.toString(), delegate.has("success:gem:"));
        // The receipt check's POST names samsung in its billing field.
        assertEquals("samsung", StoreTestStart.server.await("BankCheckReceipt", 1, 20_000).get(0).post.get("billing"));
    }

    @Test
    public void restoreWithASubscriptionOwnedCompletes() throws Exception {
        loadProducts();
        StoreTestStart.playerInGame("player-1");
        store.setUserPays(true);
        billing.buyItem("vip");
        // vip is bought first, so restore has an owned subscription to report.
        TestServer.waitFor(() -> delegate.has("success:vip:"));
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
    }

    @Test
    public void subscriptionManagerAndPromoCodesAreNotSupported() {
        Activity activity = StoreTestStart.playerInGame("player-1");
        billing.openSubscriptionManager(activity);
        billing.redeemPromoCode("CODE1");
        // Neither call produces a delegate callback.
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
        // 4 events: products plus three refusals; there is no empty request here.
        TestServer.waitFor(() -> delegate.events.size() == 4);
        // Here the unknown-user and invalid-SKU failures carry an empty product id, hence the
        // double colon.
        assertTrue(delegate.events.toString(), delegate.has("failed::[MRGS] BuyItem: Current user is unknown!"));
        assertTrue(delegate.has("failed::Invalid SKU: nothing"));
        assertTrue(delegate.has("failed:gem:[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"));
    }
}
