package games.my.mrgs.billing;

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

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GoogleBillingRulesTest {

    @Test
    public void checkedTransactionIsNotSentAgain() throws Exception {
        GooglePlayStart.start(false);
        MRGSUsers.getInstance().setUserId("player-4");
        String orderId = play.buy("vip", null, null, null).getString("orderId");
        new PurchaseStore().saveTransaction(new TransactionRecord(orderId, "player-4"));
        int checks = server.received("BankCheckReceipt").size();

        MRGSBilling.getInstance().restoreTransaction();
        TestServer.waitFor(() -> delegate.has("restored"));
        assertEquals("success:vip:", delegate.events.get(1));
        assertEquals(checks, server.received("BankCheckReceipt").size());
    }
}
