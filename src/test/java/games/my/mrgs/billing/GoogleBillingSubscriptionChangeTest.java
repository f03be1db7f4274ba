package games.my.mrgs.billing;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static games.my.mrgs.billing.GooglePlayStart.play;
import static org.junit.Assert.assertEquals;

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
        MRGSBillingEntities.MRGSBankPurchaseRequest change = new MRGSBillingEntities.MRGSBankPurchaseRequest("vip_plus", null);
        change.setOldSubscriptionId("vip");
        assertEquals("success:vip_plus:", GooglePlayStart.buy(change));
        assertEquals(1, play.ownedPurchases().size());
        assertEquals("vip_plus", play.ownedPurchases().get(0).getString("productId"));
    }
}
