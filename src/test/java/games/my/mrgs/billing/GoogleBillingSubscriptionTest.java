/*
 * Buys vip with payload "chest-7" through the purchase screen and expects success. It then checks
 * that a receipt check carrying the expected text reached the server, and waits until Play marks
 * the purchase acknowledged.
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
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingSubscriptionTest {
    boolean newBilling() {
        return false;
    }

    @Test
    public void subscriptionWithPayloadIsCheckedByTheServerThenAcknowledged() throws Exception {
        GooglePlayStart.start(newBilling());
        assertEquals("success:vip:", GooglePlayStart.buy(new MRGSBillingEntities.MRGSBankPurchaseRequest("vip", "chest-7")));
        // The new billing sends the buyer's id where the old one sends the game's payload.
        assertTrue(GooglePlayStart.checked(newBilling() ? "\"developerPayload\":\"player-1\"" : "chest-7"));
        // vip is the only purchase Play owns here, so the first owned entry is it.
        TestServer.waitFor(() -> play.ownedPurchases().get(0).optBoolean("acknowledged"));
    }
}
