/*
 * Checks Facebook Cloud billing's answers that need no daemon: its name and library check, an
 * empty products request, a purchase of an unloaded product with a restore sent alongside, and the
 * unsupported subscription and promo calls. @Before gives each test fresh billing with no products
 * loaded and an empty delegate.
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
import static org.junit.Assert.assertTrue;

/**
 * What the backend decides before asking the cloud daemon (FacebookCloudBillingDaemonTest asks it).
 * Instrumenting the library's package gives this class a sandbox of its own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.facebook.gamingservices")
public class FacebookCloudBillingTest {
    private final RecordingDelegate delegate = new RecordingDelegate();
    private MRGSBilling billing;

    @Before
    public void start() throws Exception {
        billing = StoreTestStart.start(MRGSPlatform.FACEBOOK_CLOUD);
        billing.setDelegate(delegate);
    }

    @Test
    public void namesFacebookCloudAndFindsItsLibrary() {
        assertEquals("facebook-cloud", billing.getBillingName());
        // Here the boolean form of isBillingAvailable is used, which answers directly instead of
        // through a callback.
        assertTrue(billing.isBillingAvailable(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void anEmptyProductsRequestIsAnError() throws Exception {
        billing.requestProductsInfo(StoreTestStart.request());
        TestServer.waitFor(() -> delegate.has("productsError"));
        assertEquals("productsError:productsRequest with empty products", delegate.events.get(0));
    }

    @Test
    public void buyingAnUnloadedProductFailsAndRestoreNeedsProducts() throws Exception {
        StoreTestStart.playerInGame("player-1");
        billing.buyItem("gem", "payload");
        billing.restoreTransaction();
        // Only the failed purchase shows up. After a 300 ms pause the count must still be one, so
        // the restore produced no event.
        TestServer.waitFor(() -> delegate.has("failed:gem:Invalid SKU: gem"));
        Thread.sleep(300);
        assertEquals(delegate.events.toString(), 1, delegate.events.size());
    }

    @Test
    public void subscriptionManagerAndPromoCodesAreNotSupported() {
        Activity activity = StoreTestStart.playerInGame("player-1");
        billing.openSubscriptionManager(activity);
        // Both calls return without throwing and leave no delegate event.
        billing.redeemPromoCode("CODE1");
        assertTrue(delegate.events.isEmpty());
    }
}
