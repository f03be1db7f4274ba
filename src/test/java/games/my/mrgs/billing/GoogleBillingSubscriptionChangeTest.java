/*
 * Checks a subscription change. While vip is owned, the user first closes the purchase screen for
 * vip_plus, which ends as a cancel. Then a request naming vip as the old subscription is paid on
 * the purchase screen, and afterwards Play owns only vip_plus.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.PlayStore;
import standin.TestServer;

import static games.my.mrgs.billing.GooglePlayStart.play;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingSubscriptionChangeTest {
    boolean newBilling() {
        return false;
    }

    @Test
    public void subscriptionChangeReplacesTheOwnedSubscription() throws Exception {
        GooglePlayStart.start(newBilling());
        play.buy("vip", null, null, null);
        // A purchase the user closed comes first; the change then opens a screen of its own.
        Activity game = GooglePlayStart.playerInGame();
        MRGSBilling.getInstance().buyItem("vip_plus", "no-thanks");
        // The purchase screen is closed without paying, so this buy ends as "cancelled:vip_plus".
        PlayStore.closePurchaseScreen(game);
        TestServer.waitFor(() -> GooglePlayStart.delegate.has("cancelled:vip_plus"));
        // The cancel is cleared so the only vip_plus events left come from the change itself.
        GooglePlayStart.delegate.events.clear();
        MRGSBillingEntities.MRGSBankPurchaseRequest change = new MRGSBillingEntities.MRGSBankPurchaseRequest("vip_plus", null);
        // Names the owned subscription that vip_plus replaces; afterwards the owned list has
        // exactly one entry.
        change.setOldSubscriptionId("vip");
        assertEquals("success:vip_plus:", GooglePlayStart.buy(change));
        assertEquals(1, play.ownedPurchases().size());
        assertEquals("vip_plus", play.ownedPurchases().get(0).getString("productId"));
        assertFalse(play.ownedPurchases().stream().anyMatch(p -> p.optString("productId").equals("vip")));
    }
}
