/*
 * Checks that a Play purchase reaches the server's payments_android_add endpoint after the billing
 * library's purchase screen pauses. PlayStore.install puts PlayBillingStandIn in place with one
 * product before the SDK starts, and payment actions are registered on the server. Product info is
 * loaded first, then the test buys the product from the first game activity and pays on Play's
 * screen.
 */
package games.my.mrgs.internal.payautotracker;

import android.app.Activity;
import android.app.Application;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.PaymentsServerActions;
import standin.PlayBillingStandIn;
import standin.PlayStore;
import standin.TestActivities;
import standin.TestServer;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppPurchaseTrackerTest {

    @Test
    public void billingScreenPauseSendsThePlayHistoryToTheServer() throws Exception {
        PlayBillingStandIn play = PlayStore.install();
        play.addProduct("gem", "inapp", "Gem", 990_000, "USD");
        MRGSServerStandIn server = TestServer.start();
        PaymentsServerActions.register(server);
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("gem", "cons");
        MRGSBilling.getInstance().requestProductsInfo(request);
        // buyItem runs only after requestProductsInfo has produced info for "gem".
        TestServer.waitFor(() -> MRGSBilling.getInstance().getProductInfo("gem") != null);

        // The purchase is made with this user id set.
        MRGSUsers.getInstance().setUserId("player-1");
        Activity game = TestActivities.start().get();
        MRGSBilling.getInstance().buyItem("gem");
        // The user pays on Play's screen; the billing library's screen then pauses and closes.
        PlayStore.payOnPurchaseScreen(game);
        // The test passes once any payments request carries "GPA.0000-1", the order id the test
        // expects for the purchase PlayStore paid.
        TestServer.waitFor(() -> server.received("payments_android_add").stream()
                .anyMatch(r -> r.post.toString().contains("GPA.0000-1")));
    }
}
