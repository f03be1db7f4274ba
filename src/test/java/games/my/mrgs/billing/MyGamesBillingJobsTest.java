package games.my.mrgs.billing;

import android.app.Application;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import standin.BillingServerActions;
import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyGamesBillingJobsTest {

    @Test
    public void webStoreLoadsProductsOpensSignedPageAndReportsTheResult() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        BillingServerActions.register(server).addMyGamesProduct("crystals", "Crystals", 1.99, "USD");
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleWatcher.getInstance());
        // Receivers belong to one test's application, so the web billing is made anew as the module makes it.
        ((MRGSMyGamesBillingImpl) MRGSMyGamesBilling.getInstance()).setBilling(new MRGSMyGamesBillingImpl2());
        MRGSBilling web = MRGSMyGamesBilling.getInstance();
        RecordingDelegate delegate = new RecordingDelegate();
        web.setDelegate(delegate);
        assertEquals("my-games", web.getBillingName());

        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        request.add("crystals", "cons");
        request.add("unknown", "cons");
        web.requestProductsInfo(request);
        TestServer.waitFor(() -> delegate.has("products"));
        assertEquals(Collections.singletonList("unknown"), delegate.products.getInvalidItems());
        assertEquals("1.99 USD", web.getProductInfo("crystals").getPrice());

        MRGSUsers.getInstance().setUserId("player-7");
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        web.buyItem("crystals", "bag-1");
        TestServer.waitFor(() -> shadowOf(game).peekNextStartedActivity() != null);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertEquals(MyGamesBillingActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<MyGamesBillingActivity> store = Robolectric.buildActivity(MyGamesBillingActivity.class, intent).setup();
        Uri page = Uri.parse(shadowOf((android.webkit.WebView) store.get().findViewById(R.id.web_view)).getLastLoadedUrl());
        assertEquals("crystals", page.getQueryParameter("item"));
        assertEquals("player-7", page.getQueryParameter("userId"));
        assertEquals("bag-1", page.getQueryParameter("developerPayload"));
        assertNotNull(page.getQueryParameter("hash"));
        store.get().finish();
        store.pause().stop().destroy();
        TestServer.waitFor(() -> delegate.has("cancelled:crystals:User canceled purchase"));

        Intent paid = new Intent("games.my.mrgs.mygames.billing.PURCHASES_UPDATED")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName())
                .putExtra("response_code", 0)
                .putExtra("inapp_purchase_data", "{\"orderId\":\"mg-1\",\"productId\":\"crystals\",\"purchaseState\":1}");
        RuntimeEnvironment.getApplication().sendBroadcast(paid);
        TestServer.waitFor(() -> delegate.has("success:crystals:"));
    }

    @Test
    public void substitutionMakesMyGamesTheBilling() throws Exception {
        TestServer.start();
        MRGSDefaultBilling facade = (MRGSDefaultBilling) MRGSBilling.getInstance();
        MRGSBilling running = facade.getBilling();
        MRGServiceParams params = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, MRGSPlatform.ANDROID);
        params.setBillingSubstitution("my-games");
        try {
            assertTrue(new MRGSBillingModule().init(MRGService.getInstance(), params,
                    Collections.emptyMap(), Collections.emptyMap()));
            assertEquals("my-games", MRGSBilling.getInstance().getBillingName());
        } finally {
            facade.setBilling(running);
        }
    }
}
