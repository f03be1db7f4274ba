/*
 * Runs MRGSBilling with its billing substituted by the my-games web store and walks a purchase
 * through the store's WebView screen. The SDK is started directly here, with its own server
 * serving a crystals product. openStore calls buyItem and builds the MyGamesBillingActivity that
 * buyItem started. The first store screen is closed unpaid, giving a cancel. The second is paid by
 * fetching the order and pay JSON from the page URL and passing the result to the page's
 * JavaScript bridge. Each outcome is awaited only after the game screen has resumed.
 */
package games.my.mrgs.billing;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;

import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.BillingServerActions;
import standin.MRGSServerStandIn;
import standin.TestActivities;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyGamesBillingTest {

    @Test
    public void webStoreLoadsProductsAndThePagePaysOrIsClosed() throws Exception {
        MRGSServerStandIn server = new MRGSServerStandIn(TestServer.APP_ID, TestServer.SECRET).start();
        BillingServerActions.register(server).addMyGamesProduct("crystals", "Crystals", 1.99, "USD");
        MRGService.getInstance().setHost(server.url());
        MRGServiceParams params = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, MRGSPlatform.ANDROID);
        // The platform is ANDROID; this substitution is what makes getBillingName report my-games.
        params.setBillingSubstitution("my-games");
        MRGService.service(RuntimeEnvironment.getApplication(), params, new ArrayList<>(), null);
        MRGSBilling web = MRGSBilling.getInstance();
        RecordingDelegate delegate = new RecordingDelegate();
        web.setDelegate(delegate);
        assertEquals("my-games", web.getBillingName());

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("crystals", "cons");
        request.add("unknown", "cons");
        web.requestProductsInfo(request);
        TestServer.waitFor(() -> delegate.has("products"));
        // unknown is absent from the server's products, so it is the only invalid item.
        assertEquals(Collections.singletonList("unknown"), delegate.products.getInvalidItems());
        // The server's 1.99 and USD come back joined as one price string.
        assertEquals("1.99 USD", web.getProductInfo("crystals").getPrice());

        // Set before openStore: the page URL below carries this id.
        MRGSUsers.getInstance().setUserId("player-7");
        ActivityController<Activity> screen = TestActivities.start();
        ActivityController<MyGamesBillingActivity> store = openStore(web, screen);
        // The page URL's query holds the product, the user id, the payload given to buyItem and a
        // hash.
        Uri page = Uri.parse(shadowOf((WebView) store.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("crystals", page.getQueryParameter("item"));
        assertEquals("player-7", page.getQueryParameter("userId"));
        assertEquals("bag-1", page.getQueryParameter("developerPayload"));
        assertNotNull(page.getQueryParameter("hash"));
        store.get().finish();
        // The store screen is closed without paying and torn down, and the game screen resumes
        // before the cancel is awaited.
        store.pause().stop().destroy();
        screen.resume();
        TestServer.waitFor(() -> delegate.has("cancelled:crystals:User canceled purchase"));

        // The page's part: it shows the signed order, the user pays, and its script hands the
        // result to MRGSBilling, as the WebView's JavaScript bridge calls the activity's object.
        store = openStore(web, screen);
        WebView view = store.get().findViewById(R.id.web_view);
        // The loaded page answers with the order JSON; its pay field is the URL whose answer
        // completes the payment.
        JSONObject order = new JSONObject(fetch(shadowOf(view).getLastLoadedUrl()));
        JSONObject paid = new JSONObject(fetch(order.getString("pay")));
        Object bridge = shadowOf(view).getJavascriptInterface("MRGSBilling");
        Method report = bridge.getClass().getMethod("onPurchaseResult", int.class, String.class);
        // Android exposes to a page's script only methods annotated with @JavascriptInterface.
        assertTrue(report.isAnnotationPresent(JavascriptInterface.class));
        // The bridge's class need not be public, so the call goes through setAccessible.
        report.setAccessible(true);
        report.invoke(bridge, paid.getInt("responseCode"), paid.getString("purchaseData"));
        // Runs the main-thread work the call posted; after it the store screen is finishing.
        ShadowLooper.idleMainLooper();
        assertTrue(store.get().isFinishing());
        store.pause().stop().destroy();
        screen.resume();
        // The empty error text of a success shows as the trailing colon.
        TestServer.waitFor(() -> delegate.has("success:crystals:"));
        screen.pause().stop();
    }

    private static ActivityController<MyGamesBillingActivity> openStore(MRGSBilling web, ActivityController<Activity> screen) throws Exception {
        Activity game = screen.get();
        web.buyItem("crystals", "bag-1");
        // The start may also have asked the screen for a permission; the store page is the screen opened by name.
        TestServer.waitFor(() -> {
            Intent next = shadowOf(game).peekNextStartedActivity();
            if (next != null && next.getComponent() == null) {
                shadowOf(game).getNextStartedActivity();
            }
            return next != null && next.getComponent() != null;
        });
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MyGamesBillingActivity.class.getName(), intent.getComponent().getClassName());
        // Pauses the game screen as it would be while the store screen is in front.
        screen.pause();
        return Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
    }

    private static String fetch(String url) throws Exception {
        // Reads the whole response body as UTF-8 text.
        return new String(new URL(url).openStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}
