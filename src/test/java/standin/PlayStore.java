package standin;

import android.app.Activity;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import com.android.billingclient.api.ProxyBillingActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/** Puts the Play Store stand-in on the device and plays the system's part in the purchase screens. */
public final class PlayStore {
    private PlayStore() {
    }

    /** The Play Store is installed and answers the billing library's bind. */
    public static PlayBillingStandIn install() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName name = new ComponentName(PlayBillingStandIn.PACKAGE, PlayBillingStandIn.class.getName());
        // The package manager has to know the service before a bind can resolve to it. The
        // IfNotPresent form keeps a second install in the same application from adding it twice.
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(name);
        // The filter is what lets an intent carrying the BIND action resolve to this service.
        shadowOf(app.getPackageManager()).addIntentFilterForService(name, new IntentFilter(PlayBillingStandIn.BIND));
        PlayBillingStandIn store = PlayBillingStandIn.get(app);
        Intent bind = new Intent(PlayBillingStandIn.BIND).setPackage(PlayBillingStandIn.PACKAGE).setComponent(name);
        // Robolectric hands store only to a bind whose intent matches this one. It must carry the
        // same action, package and component, or the bind gets no service.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, store);
        return store;
    }

    /**
     * The billing library's screen, started from the game's screen, opens Play's purchase screen;
     * the user pays there and the result goes back to the library's screen, which then closes.
     */
    public static void payOnPurchaseScreen(Activity game) throws Exception {
        onPurchaseScreen(game, true);
    }

    /** As {@link #payOnPurchaseScreen}, but the user closes Play's purchase screen without paying. */
    public static void closePurchaseScreen(Activity game) throws Exception {
        onPurchaseScreen(game, false);
    }

    private static void onPurchaseScreen(Activity game, boolean pay) throws Exception {
        // Waits until the proxy billing screen is the next started activity. Screens queued ahead
        // of it, including intents with no component, are taken off on the way so they cannot
        // block it.
        TestServer.waitFor(() -> {
            Intent next = shadowOf(game).peekNextStartedActivity();
            if (next != null && (next.getComponent() == null || !next.getComponent().getClassName().equals(ProxyBillingActivity.class.getName()))) {
                shadowOf(game).getNextStartedActivity(); // another screen (a permission request, an earlier purchase's Play screen) is left aside
                return false;
            }
            return next != null;
        });
        // Takes the proxy intent off the queue so a later purchase does not find it again.
        Intent proxyIntent = shadowOf(game).getNextStartedActivity();
        // setup() takes the proxy to resumed. By then it must have started the BUY_INTENT sender,
        // or getLastIntentSenderRequest below has nothing to answer.
        ActivityController<ProxyBillingActivity> proxy = Robolectric.buildActivity(ProxyBillingActivity.class, proxyIntent).setup();
        PendingIntent buy = proxyIntent.getParcelableExtra("BUY_INTENT");
        PlayBillingStandIn.PurchaseScreen screen = Robolectric.buildActivity(PlayBillingStandIn.PurchaseScreen.class,
                shadowOf(buy).getSavedIntent()).setup().get();
        if (pay) {
            screen.pay();
        }
        // Robolectric does not route a finished screen's result back by itself. The screen's code
        // and data are delivered to the proxy by hand, under the request code the proxy used.
        ShadowActivity shadow = shadowOf(proxy.get());
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode, shadowOf(screen).getResultCode(),
                shadowOf(screen).getResultIntent());
        // Pause and stop play the proxy leaving the foreground. It is not destroyed here.
        proxy.pause().stop();
    }
}
