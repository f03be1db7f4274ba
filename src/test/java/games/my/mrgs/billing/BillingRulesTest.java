/*
 * Checks two billing rules. A receipt check whose upload failed reaches the delegate as a failure,
 * and the payload and purchase stores keep per-user data that a fresh instance can read back. The
 * first test calls the module's upload-failure hook directly. The second test writes through one
 * store instance and reads through another.
 */
package games.my.mrgs.billing;

import android.app.Application;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.billing.internal.DeveloperPayloadStore;
import games.my.mrgs.billing.internal.PurchaseStore;
import games.my.mrgs.billing.internal.TransactionRecord;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingRulesTest {

    @Test
    public void undeliveredReceiptCheckReachesTheDelegate() throws Exception {
        // A receipt check the network could not deliver reaches the delegate as code 6.
        TestServer.start();
        RecordingDelegate delegate = new RecordingDelegate();
        MRGSBilling.getInstance().setDelegate(delegate);
        // The request nests params, then GET, then action; the action name "BankCheckReceipt"
        // shows up in the failure message asserted below.
        MRGSMap request = new MRGSMap("params", new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt")));
        // The failure reason "timeout" becomes the tail of the delegate's message, "[NetProblem]
        // BankCheckReceipt - timeout".
        new MRGSBillingModule().uploadFailed(request, "timeout", new MRGSMap());
        TestServer.waitFor(() -> delegate.has("failed:"));
        assertTrue(delegate.events.toString(), delegate.events.get(0).endsWith("[NetProblem] BankCheckReceipt - timeout"));
    }

    @Test
    public void storesKeepPayloadsAndRecentTransactionsPerUser() throws Exception {
        TestServer.start();
        MRGSUsers.getInstance().setUserId("player-2");
        new DeveloperPayloadStore().putDeveloperPayload("sword", null);
        // This instance stores gold while "player-2" is the current user; lookups return Optional
        // values.
        DeveloperPayloadStore payloads = new DeveloperPayloadStore();
        payloads.putDeveloperPayload("gold", "bag");
        // The payload and the user who was current at storing come back for gold, while an unknown
        // sku gives an empty Optional.
        assertEquals("bag", payloads.getDeveloperPayload("gold").get());
        assertEquals("player-2", payloads.getPayloadUserId("gold").get());
        assertFalse(payloads.getDeveloperPayload("none").isPresent());

        PurchaseStore saved = new PurchaseStore();
        saved.saveTransaction(new TransactionRecord("GPA.7", "player-2"));
        // This record is stamped seven days back (7 × 86400 = 604800 seconds before now), and
        // hasRecentTransaction ignores it.
        saved.saveTransaction(new TransactionRecord("GPA.old", "player-2", MRGS.timeUnix() - 7 * 86400L));
        // A fresh store reads what the previous instance saved. A match needs both the transaction
        // id and the user id, so "player-3" misses.
        PurchaseStore store = new PurchaseStore();
        assertTrue(store.hasRecentTransaction("GPA.7", "player-2"));
        assertFalse(store.hasRecentTransaction("GPA.7", "player-3"));
        assertFalse(store.hasRecentTransaction("GPA.old", "player-2"));
    }
}
