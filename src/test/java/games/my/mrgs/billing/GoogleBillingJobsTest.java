package games.my.mrgs.billing;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingController;
import games.my.mrgs.billing.internal.BillingProduct;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

import standin.BillingServerActions;
import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingJobsTest {
    private MRGSServerStandIn server;
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBilling billing;

    @Before
    public void start() throws Exception {
        server = TestServer.start();
        BillingServerActions.register(server);
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleWatcher.getInstance());
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
    }

    static String purchaseJson(String sku, String orderId, int state) {
        return "{\"orderId\":\"" + orderId + "\",\"packageName\":\"com.my.evolution2\",\"productId\":\"" + sku
                + "\",\"purchaseTime\":1700000000000,\"purchaseState\":" + state + ",\"purchaseToken\":\"tok-" + orderId
                + "\",\"quantity\":1,\"acknowledged\":false}";
    }

    /** Play answers the product details queries of a products request with these details. */
    static void playAnswers(GoogleBilling google, MRGSBillingEntities.MRGSBankProductsRequest request, String... skus) throws Exception {
        Class<?> loaderClass = Class.forName("games.my.mrgs.billing.GoogleBilling$SkuDetailsLoader");
        Class<?> callback = Class.forName("games.my.mrgs.billing.GoogleBilling$SkuDetailsLoader$SkuDetailsCallback");
        Constructor<?> ctor = loaderClass.getDeclaredConstructors()[0];
        ctor.setAccessible(true);
        Object loader = ctor.newInstance(google, request, google.billingClient,
                Proxy.newProxyInstance(callback.getClassLoader(), new Class<?>[]{callback}, (p, m, a) -> null));
        Field pending = loaderClass.getDeclaredField("pendingRequests");
        pending.setAccessible(true);
        ((Queue<?>) pending.get(loader)).clear();
        SkuDetails[] details = new SkuDetails[skus.length];
        for (int i = 0; i < skus.length; i++) {
            details[i] = new SkuDetails("{\"productId\":\"" + skus[i] + "\",\"type\":\"inapp\",\"title\":\"" + skus[i]
                    + "\",\"price\":\"$0.99\",\"price_amount_micros\":990000,\"price_currency_code\":\"USD\"}");
        }
        ((com.android.billingclient.api.SkuDetailsResponseListener) loader).onSkuDetailsResponse(
                BillingResult.newBuilder().setResponseCode(0).build(), Arrays.asList(details));
    }

    private GoogleBilling loadGems() throws Exception {
        GoogleBilling google = ((MRGSDefaultBilling) billing).getBilling();
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gem", "cons");
        request.add("gold", "cons");
        request.add("vip", "subs");
        playAnswers(google, request, "gem", "gold");
        TestServer.waitFor(() -> delegate.has("products"));
        return google;
    }

    @Test
    public void startPicksGoogleBillingAndNewBillingFromConfig() throws Exception {
        assertEquals("google", billing.getBillingName());
        assertTrue(((MRGSDefaultBilling) billing).getBilling() instanceof GoogleBilling);
        TestServer.waitFor(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        MRGServiceParams params = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, MRGSPlatform.ANDROID);
        MRGSBilling next = BillingFactory.createBilling(RuntimeEnvironment.getApplication(), params, null,
                MRGSRemoteConfig.getInstance().getLatestConfig().isNewBillingAvailable());
        assertTrue(next instanceof BillingController);
        assertEquals("google", next.getBillingName());
    }

    @Test
    public void availabilityIsWhatPlayAnswers() throws Exception {
        AtomicReference<Boolean> available = new AtomicReference<>();
        billing.isBillingAvailable(RuntimeEnvironment.getApplication(), available::set);
        TestServer.waitFor(() -> available.get() != null);
        assertFalse(available.get());
        assertFalse(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void productsComeFromPlayIntoTheCache() throws Exception {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gem", "cons");
        request.add("vip", "subs");
        billing.requestProductsInfo(request);
        TestServer.waitFor(() -> delegate.has("productsError"));

        loadGems();
        assertEquals(Arrays.asList("vip"), delegate.products.getInvalidItems());
        assertEquals(2, delegate.products.getValidItems().size());
        assertEquals("$0.99", billing.getProductInfo("gem").getPrice());
        assertEquals("cons", billing.getProductInfo("gold").getType());
        assertTrue(billing.getLoadedProducts().containsAll(delegate.products.getValidItems()));
        assertNull(billing.getProductInfo("vip"));
    }

    @Test
    public void purchaseIsCheckedByServerThenConsumed() throws Exception {
        GoogleBilling google = loadGems();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        MRGSUsers.getInstance().setUserId(null);
        billing.buyItem("gem");
        TestServer.waitFor(() -> delegate.has("failed:gem:"));
        MRGSUsers.getInstance().setUserId("player-1");
        billing.buyItem("nothing");
        char[] big = new char[256];
        Arrays.fill(big, 'x');
        billing.buyItem("gem", new String(big));
        billing.buyItem(new MRGSBillingEntities.MRGSBankPurchaseRequest("gold", "payload"));
        TestServer.waitFor(() -> delegate.has("failed:gold:"));
        assertTrue(delegate.events.toString(), delegate.has("failed:nothing:Invalid SKU"));
        assertTrue(delegate.events.toString(), delegate.has("failed:gem:[MRGS] BuyItem: developerPayload length exceeded"));
        assertTrue(delegate.events.toString(), delegate.has("failed:gold:launchBillingFlow"));
        assertTrue(activity != null);

        delegate.events.clear();
        Purchase paid = new Purchase(purchaseJson("gem", "GPA.1", 0), "sig");
        google.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Arrays.asList(paid));
        List<MRGSServerStandIn.Request> checks = server.await("BankCheckReceipt", 1, 20_000);
        assertEquals("gem", checks.get(checks.size() - 1).get.get("sq"));
        assertEquals("player-1", checks.get(checks.size() - 1).post.get("userId"));
        // The server accepts the receipt; consuming it then needs Play, which is absent here.
        TestServer.waitFor(() -> delegate.has("failed:gem:queryPurchases"));

        Purchase unpaid = new Purchase(purchaseJson("gold", "GPA.2", 5), "sig");
        google.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(), Arrays.asList(unpaid));
        TestServer.waitFor(() -> delegate.has("failed:gold:[SrvAns]purchase is not paid"));

        google.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Arrays.asList(new Purchase(purchaseJson("gem", "GPA.3", 4), "sig")));
        google.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(BillingClient.BillingResponseCode.USER_CANCELED).build(), null);
        TestServer.waitFor(() -> delegate.has("pending:gem") && delegate.has("cancelled:gold"));
    }

    @Test
    public void restoreReportsCompletion() throws Exception {
        loadGems();
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
    }

    @Test
    public void consumeNoticeAndPlayPages() throws Exception {
        billing.notifyMRGSAboutConsume("GPA.9", "gem");
        MRGSServerStandIn.Request finish = server.await("BankFinishReceipt", 1, 20_000).get(0);
        assertEquals("GPA.9", finish.post.get("transactionIdentifier"));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        billing.openSubscriptionManager(activity);
        Intent page = shadowOf(activity).getNextStartedActivity();
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(),
                page.getDataString());
        billing.redeemPromoCode("CODE1");
        assertEquals("https://play.google.com/redeem?code=CODE1", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void newBillingSendsPurchasesToThePaymentsUrl() throws Exception {
        BillingController controller = new BillingController(RuntimeEnvironment.getApplication());
        controller.setDelegate(delegate);
        java.lang.reflect.Constructor<ProductDetails> details = ProductDetails.class.getDeclaredConstructor(String.class);
        details.setAccessible(true);
        ProductDetails crown = details.newInstance("{\"productId\":\"crown\",\"type\":\"inapp\",\"title\":\"Crown\","
                + "\"name\":\"Crown\",\"description\":\"\",\"oneTimePurchaseOfferDetails\":{\"priceAmountMicros\":990000,"
                + "\"priceCurrencyCode\":\"USD\",\"formattedPrice\":\"$0.99\",\"offerIdToken\":\"t\"}}");
        controller.onProductsLoaded(Arrays.asList(new BillingProduct(crown, "cons")), Arrays.asList("staff"));
        TestServer.waitFor(() -> delegate.has("products"));
        assertEquals("$0.99", controller.getProductInfo("crown").getPrice());

        MRGSUsers.getInstance().setUserId("player-5");
        controller.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Arrays.asList(new Purchase(purchaseJson("crown", "GPA.50", 0), "sig")));
        TestServer.waitFor(() -> !server.received("payments/google/" + TestServer.APP_ID).isEmpty());
        assertEquals("player-5", new org.json.JSONObject(server.received("payments/google/" + TestServer.APP_ID).get(0).body)
                .getJSONObject("user").getString("userId"));
        TestServer.waitFor(() -> delegate.has("failed:crown:consumeAsync"));
        controller.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(0).build(),
                Arrays.asList(new Purchase(purchaseJson("crown", "GPA.51", 5), "sig")));
        TestServer.waitFor(() -> delegate.has("failed:crown:Server response with code: 400"));
    }
}
