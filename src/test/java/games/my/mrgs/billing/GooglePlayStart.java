package games.my.mrgs.billing;

import android.app.Activity;

import games.my.mrgs.MRGSUsers;

import java.util.stream.Stream;

import org.robolectric.RuntimeEnvironment;

import standin.BillingServerActions;
import standin.MRGSServerStandIn;
import standin.PlayBillingStandIn;
import standin.PlayStore;
import standin.TestActivities;
import standin.TestServer;

/**
 * Starts the SDK on Google Play as a game does, with the Play Store stand-in on the device selling
 * gems, gold and two VIP subscriptions, and loads them. The billing library registers its purchase
 * receiver once, in the application of a process's first test, so a purchase through the purchase
 * screen is the first test of its class.
 */
final class GooglePlayStart {
    /**
     * Static and shared by every test in a class; start clears its events each time.
     */
    static final RecordingDelegate delegate = new RecordingDelegate();
    static PlayBillingStandIn play;
    static MRGSServerStandIn server;

    static MRGSBilling start(boolean newBilling) throws Exception {
        // Play is installed fresh on each start, with prices in micros: 990_000 is $0.99.
        play = PlayStore.install();
        play.addProduct("gem", "inapp", "Gem", 990_000, "USD");
        play.addProduct("gold", "inapp", "Gold", 1_990_000, "USD");
        play.addProduct("vip", "subs", "VIP", 4_990_000, "USD");
        play.addProduct("vip_plus", "subs", "VIP+", 9_990_000, "USD");
        // The server starts once per class. The new-billing preference must be written before the
        // start so the SDK reads it there.
        if (server == null) {
            if (newBilling) {
                // The remote config an earlier run saved turns the new billing on at the start.
                RuntimeEnvironment.getApplication().getSharedPreferences("MRGSUserDefaults", 0).edit()
                        .putString("MRGSRemoteConfig", "{\"newBillingAvailable\":true}").commit();
            }
            server = TestServer.start();
            BillingServerActions.register(server);
        }
        MRGSBilling billing = MRGSBilling.getInstance();
        billing.setDelegate(delegate);
        delegate.events.clear();
        // Pairs of sku and type; "nothing" is not sold, so it comes back invalid.
        billing.requestProductsInfo(StoreTestStart.request("gem", "cons", "gold", "cons", "vip", "subs", "vip_plus", "subs", "nothing", "cons"));
        TestServer.waitFor(() -> delegate.events.contains("products"));
        return billing;
    }

    /** Whether a receipt check reached the server (old billing's BankCheckReceipt, new billing's payments/google) with text in it. */
    static boolean checked(String text) {
        // Old billing checks through BankCheckReceipt and new billing through payments/google, so
        // both are searched.
        return Stream.concat(server.received("BankCheckReceipt").stream().map(r -> r.post.toString()),
                server.received("payments/google/" + TestServer.APP_ID).stream().map(r -> r.body)).anyMatch(s -> s.contains(text));
    }

    static Activity playerInGame() {
        // A user id must be set before buying, or the purchase is refused.
        MRGSUsers.getInstance().setUserId("player-1");
        return TestActivities.start().get();
    }

    /** The game buys through the purchase screen, where the user pays; returns the delegate's answer. */
    static String buy(MRGSBillingEntities.MRGSBankPurchaseRequest request) throws Exception {
        Activity game = playerInGame();
        MRGSBilling.getInstance().buyItem(request);
        PlayStore.payOnPurchaseScreen(game);
        String sku = request.getProductId();
        // Waits for either answer so a failure is returned instead of timing out.
        TestServer.waitFor(() -> delegate.has("success:" + sku) || delegate.has("failed:" + sku));
        // Delegate events have the form "kind:sku:detail", so ":sku:" matches only this sku's
        // answer.
        return delegate.events.stream().filter(e -> e.contains(":" + sku + ":")).findFirst().get();
    }
}
