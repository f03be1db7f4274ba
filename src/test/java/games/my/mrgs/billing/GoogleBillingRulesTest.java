/*
 * Checks three Google Play billing rules on the old billing. A transaction already saved as
 * checked for a user is not sent again on restore. Purchases with no user, an unknown SKU or an
 * over-long payload are refused before Play. A consume notice reaches the server, and the Play
 * subscription and redeem pages open. GooglePlayStart keeps its delegate, Play store and server in
 * static fields and clears the events on each start, so the first event is always "products".
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.app.Application;

import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.internal.PurchaseStore;
import games.my.mrgs.billing.internal.TransactionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.TestServer;

import static games.my.mrgs.billing.GooglePlayStart.delegate;
import static games.my.mrgs.billing.GooglePlayStart.play;
import static games.my.mrgs.billing.GooglePlayStart.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingRulesTest {

    @Test
    public void checkedTransactionIsNotSentAgain() throws Exception {
        GooglePlayStart.start(false);
        MRGSUsers.getInstance().setUserId("player-4");
        // play.buy makes the purchase owned in Play without the purchase screen; its orderId is
        // then saved as a checked transaction for player-4.
        String orderId = play.buy("vip", null, null, null).getString("orderId");
        new PurchaseStore().saveTransaction(new TransactionRecord(orderId, "player-4"));
        // Receipt checks recorded so far; the restore must leave this count unchanged.
        int checks = server.received("BankCheckReceipt").size();

        MRGSBilling.getInstance().restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
        // Index 0 holds "products" from start, so the restored vip purchase is the second event.
        assertEquals("success:vip:", delegate.events.get(1));
        assertEquals(checks, server.received("BankCheckReceipt").size());
    }

    @Test
    public void purchasesWithoutUserUnknownSkuOrLongPayloadAreRefusedBeforePlay() throws Exception {
        MRGSBilling billing = GooglePlayStart.start(false);
        GooglePlayStart.playerInGame();
        // With no user id, buying gem fails before the purchase screen; only the "failed:gem:"
        // prefix is asserted.
        MRGSUsers.getInstance().setUserId(null);
        billing.buyItem("gem");
        TestServer.waitFor(() -> delegate.has("failed:gem:"));
        MRGSUsers.getInstance().setUserId("player-1");
        billing.buyItem("unknown");
        // new char[256] holds NUL characters, which replace turns into 256 'x' characters; this
        // payload length is over the limit.
        billing.buyItem("gem", new String(new char[256]).replace('\0', 'x'));
        TestServer.waitFor(() -> delegate.has("failed:gem:[MRGS] BuyItem: developerPayload length exceeded"));
        // The unknown SKU failed before the payload failure; it is checked with has because the
        // two failures are not compared in order.
        assertTrue(delegate.events.toString(), delegate.has("failed:unknown:Invalid SKU"));
    }

    @Test
    public void consumeNoticeAndPlayPages() throws Exception {
        MRGSBilling billing = GooglePlayStart.start(false);
        // The consume notice sends BankFinishReceipt with the given transaction id; await waits up
        // to 20000 ms for one such request.
        billing.notifyMRGSAboutConsume("GPA.9", "gem");
        assertEquals("GPA.9", server.await("BankFinishReceipt", 1, 20_000).get(0).post.get("transactionIdentifier"));

        Activity activity = GooglePlayStart.playerInGame();
        billing.openSubscriptionManager(activity);
        // The subscription page URL carries the app's package name, and the promo code goes as the
        // code parameter of Play's redeem page.
        assertEquals("https://play.google.com/store/account/subscriptions?package=" + activity.getPackageName(),
                shadowOf(activity).getNextStartedActivity().getDataString());
        billing.redeemPromoCode("CODE1");
        assertEquals("https://play.google.com/redeem?code=CODE1", shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
