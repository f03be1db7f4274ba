/*
 * Buys the consumable gem through the purchase screen and expects success. It then waits until the
 * server has received a receipt check naming order "GPA.0000-1" and until Play holds no owned
 * purchase, meaning the gem was consumed.
 */
package games.my.mrgs.billing;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.TestServer;

import static games.my.mrgs.billing.GooglePlayStart.play;
import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingConsumableTest {
    /**
     * Passed to GooglePlayStart.start; false keeps the old billing, because only true writes the
     * remote config that turns new billing on.
     */
    boolean newBilling() {
        return false;
    }

    @Test
    public void consumablePurchaseIsCheckedByTheServerThenConsumed() throws Exception {
        GooglePlayStart.start(newBilling());
        assertEquals("success:gem:", GooglePlayStart.buy(new MRGSBillingEntities.MRGSBankPurchaseRequest("gem", null)));
        TestServer.waitFor(() -> GooglePlayStart.checked("GPA.0000-1"));
        TestServer.waitFor(() -> play.ownedPurchases().isEmpty());
    }
}
