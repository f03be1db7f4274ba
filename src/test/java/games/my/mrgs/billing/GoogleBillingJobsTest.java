package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;

import games.my.mrgs.MRGSUsers;

import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.BillingServerActions;
import standin.MRGSServerStandIn;
import standin.PlayBillingStandIn;
import standin.PlayStore;
import standin.TestActivities;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Google Play billing as a game starts it, through the Play Store stand-in. The billing library
 * registers its purchase receiver once, in the application of the first test, so each class
 * holds one purchase test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingJobsTest {
    static final RecordingDelegate delegate = new RecordingDelegate();
    static MRGSServerStandIn server;
    static PlayBillingStandIn play;
    static MRGSBilling billing;

    /** Play sells gems, gold and a VIP subscription; the SDK starts and loads them as the game asks. */
    static void start() throws Exception {
        play = PlayStore.install();
        play.addProduct("gem", "inapp", "Gem", 990_000, "USD");
        play.addProduct("gold", "inapp", "Gold", 1_990_000, "USD");
        play.addProduct("vip", "subs", "VIP", 4_990_000, "USD");
        play.addProduct("vip_plus", "subs", "VIP+", 9_990_000, "USD");
        if (server == null) {
            server = TestServer.start();
            BillingServerActions.register(server);
        }
        billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        delegate.events.clear();
        billing.requestProductsInfo(StoreTestStart.request("gem", "cons", "gold", "cons", "vip", "subs", "vip_plus", "subs", "nothing", "cons"));
        TestServer.waitFor(() -> delegate.has("products"));
    }

    static Activity playerInGame() {
        MRGSUsers.getInstance().setUserId("player-1");
        return TestActivities.start().get();
    }

    static List<MRGSServerStandIn.Request> checks(int count) throws Exception {
        return server.await("BankCheckReceipt", count, 20_000);
    }

    @Before
    public void setUp() throws Exception {
        start();
    }

    @Test
    public void productsOfBothTypesComeFromPlayAndAnUnknownSkuIsInvalid() {
        assertEquals(Arrays.asList("nothing"), delegate.products.getInvalidItems());
        assertEquals("$0.99", billing.getProductInfo("gem").getPrice());
        assertEquals("4990000", billing.getProductInfo("vip").getPriceMicros());
        assertEquals("subs", billing.getProductInfo("vip").getType());
    }

    @Test
    public void consumablePurchaseIsCheckedByTheServerThenConsumed() throws Exception {
        Activity game = playerInGame();
        billing.buyItem("gem");
        PlayStore.payOnPurchaseScreen(game);
        TestServer.waitFor(() -> delegate.has("success:gem") || delegate.has("failed:gem"));
        assertTrue(delegate.events.toString(), delegate.has("success:gem:"));
        assertEquals("gem", checks(1).get(0).get.get("sq"));
        TestServer.waitFor(() -> play.ownedPurchases().isEmpty());
    }

    @Test
    public void restoreSendsOwnedPurchasesToTheServer() throws Exception {
        playerInGame();
        String orderId = play.buy("gold", null, null, null).getString("orderId");
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
        assertTrue(server.received("BankCheckReceipt").stream()
                .anyMatch(r -> r.post.toString().contains(orderId)));
    }
}
