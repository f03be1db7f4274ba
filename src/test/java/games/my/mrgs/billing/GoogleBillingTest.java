/*
 * @Before starts billing through GooglePlayStart, which loads all products and waits for
 * "products". The first test reads that answer and the loaded product info, and the second test
 * restores a purchase made straight in Play.
 */
package games.my.mrgs.billing;

import android.app.Application;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.TestServer;

import static games.my.mrgs.billing.GooglePlayStart.delegate;
import static games.my.mrgs.billing.GooglePlayStart.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Google Play billing (the first run's, without a saved remote config) through the Play Store stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingTest {
    private MRGSBilling billing;

    boolean newBilling() {
        return false;
    }

    @Before
    public void start() throws Exception {
        billing = GooglePlayStart.start(newBilling());
    }

    @Test
    public void productsOfBothTypesComeFromPlayAndAnUnknownSkuIsInvalid() {
        assertEquals("google", billing.getBillingName());
        // "nothing" was requested but Play does not sell it, so it is the only invalid item.
        assertEquals(Arrays.asList("nothing"), delegate.products.getInvalidItems());
        assertEquals("$0.99", billing.getProductInfo("gem").getPrice());
        // The price is held as 4_990_000 micros and reported as the string "4990000", while gem's
        // 990_000 micros shows as "$0.99".
        assertEquals("4990000", billing.getProductInfo("vip").getPriceMicros());
        assertEquals("subs", billing.getProductInfo("vip").getType());
    }

    @Test
    public void restoreSendsOwnedPurchasesToTheServer() throws Exception {
        GooglePlayStart.playerInGame();
        // The purchase becomes owned in Play without going through billing; the restore must send
        // it in a receipt check that checked() finds by its order id.
        String orderId = play.buy("gold", null, null, null).getString("orderId");
        billing.restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
        assertTrue(GooglePlayStart.checked(orderId));
    }
}
