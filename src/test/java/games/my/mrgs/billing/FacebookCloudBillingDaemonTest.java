/*
 * Drives Facebook Cloud billing through the cloud daemon in a single test. It starts billing with
 * app id "1234567", installs a daemon backed by a graph account under that same id, and logs the
 * player in through MRGSFacebook. It then requests products, buys and restores. Each step waits
 * for its RecordingDelegate string (such as "products", "cancelled:<sku>" or
 * "success:<sku>:<payload>") before the next begins, because each later step relies on the state
 * the previous one left.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;

import com.facebook.internal.FacebookInitProvider;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.FacebookCloudDaemonStandIn;
import standin.FacebookGraphStandIn;
import standin.FacebookTestRoute;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Facebook Cloud billing through the cloud daemon stand-in. The SDK and the library keep the
 * application and the daemon receiver of the test that starts them, so the daemon's jobs run in
 * one test of a class of their own.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "com.facebook.gamingservices")
public class FacebookCloudBillingDaemonTest {
    /**
     * A fresh delegate for the test; its events list and last products answer are read in the
     * assertions.
     */
    private final RecordingDelegate delegate = new RecordingDelegate();

    @Test
    public void productsBuyAndRestoreGoThroughTheDaemon() throws Exception {
        MRGSBilling billing = StoreTestStart.start(MRGSPlatform.FACEBOOK_CLOUD, MRGSFacebookAuthParams.init("1234567"));
        billing.setDelegate(delegate);
        FacebookGraphStandIn graph = FacebookTestRoute.graph();
        graph.addAccount("100", "Alice", new byte[0]);
        // Installed into the application under the same app id given to billing, so billing's
        // requests reach this daemon.
        FacebookCloudDaemonStandIn daemon = new FacebookCloudDaemonStandIn(graph, "1234567").install(RuntimeEnvironment.getApplication());
        daemon.addProduct("fb_gems", "Gems", "1.99", "USD");
        daemon.addProduct("fb_no_ads", "No ads", "4.99", "USD");
        // Three products sit on the daemon; fb_vip is never requested below, which is why buying
        // it later fails.
        daemon.addProduct("fb_vip", "VIP", "9.99", "USD");
        // The player logs in on the cloud first, as the game does (Android starts the SDK's provider).
        Robolectric.setupContentProvider(FacebookInitProvider.class);
        daemon.signIn("100");
        Activity activity = StoreTestStart.playerInGame("player-1");
        List<Object> login = new CopyOnWriteArrayList<>();
        MRGSFacebook.getInstance().login(activity, new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                login.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                login.add(error);
            }
        });
        // Login answers asynchronously; if it fails, the assert message shows the error that
        // arrived.
        TestServer.waitFor(() -> !login.isEmpty());
        assertTrue(String.valueOf(login), login.get(0) instanceof MRGSCredentials);

        // The request lists pairs of id and type. fb_ghost is not on the daemon, so it is the only
        // invalid item, leaving two loaded products. The type "noncons" given here is what
        // getProductInfo reports.
        billing.requestProductsInfo(StoreTestStart.request("fb_gems", "cons", "fb_no_ads", "noncons", "fb_ghost", "cons"));
        TestServer.waitFor(() -> delegate.has("products"));
        // The products answer is the only event, so no error was raised along with it.
        assertEquals(Arrays.asList("products"), delegate.events);
        assertEquals(Arrays.asList("fb_ghost"), delegate.products.getInvalidItems());
        assertEquals(2, billing.getLoadedProducts().size());
        assertEquals("noncons", billing.getProductInfo("fb_no_ads").getType());

        // Before daemon.pay() the purchase ends as cancelled; after it, the purchases of fb_gems
        // and fb_no_ads succeed.
        billing.buyItem("fb_gems", "chest");
        TestServer.waitFor(() -> delegate.has("cancelled:fb_gems"));
        daemon.pay();
        billing.buyItem("fb_gems", "chest");
        TestServer.waitFor(() -> delegate.has("success:fb_gems"));
        billing.buyItem("fb_no_ads");
        TestServer.waitFor(() -> delegate.has("success:fb_no_ads"));
        // fb_vip is on the daemon but was not loaded through requestProductsInfo, so billing
        // refuses it as Invalid SKU.
        billing.buyItem("fb_vip");
        TestServer.waitFor(() -> delegate.has("failed:fb_vip:Invalid SKU"));

        // The events are cleared so the restore answer can be compared as a whole list.
        delegate.events.clear();
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
        // Only the non-consumable fb_no_ads is restored, with an empty payload after the last
        // colon, followed by "restored". The consumable fb_gems bought earlier does not come back.
        assertEquals(Arrays.asList("success:fb_no_ads:", "restored"), delegate.events);
    }
}
