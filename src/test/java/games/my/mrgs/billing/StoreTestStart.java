package games.my.mrgs.billing;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.BillingServerActions;
import standin.MRGSServerStandIn;
import standin.TestServer;

/**
 * Starts the SDK once per sandbox for one store platform, against the server stand-in, as a game
 * on that store does. Each store's test class has a sandbox of its own (its own
 * instrumentedPackages), so the SDK starts there with that store's platform.
 */
final class StoreTestStart {
    static MRGSServerStandIn server;

    /**
     * Later calls in the same sandbox return the running instance, and their platform and modules
     * are ignored.
     */
    static synchronized MRGSBilling start(MRGSPlatform platform, MRGSModuleParams... modules) throws Exception {
        // Each test has an application of its own; the SDK follows its activities.
        RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleWatcher.getInstance());
        if (server == null) {
            server = new MRGSServerStandIn(TestServer.APP_ID, TestServer.SECRET).start();
            // Set before the SDK starts, so the server's app record names the package the SDK runs
            // in.
            server.app().bundleId = RuntimeEnvironment.getApplication().getPackageName();
            BillingServerActions.register(server);
            MRGService.getInstance().setHost(server.url());
            MRGServiceParams params = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, platform);
            params.setDebuggable(true);
            MRGService.service(RuntimeEnvironment.getApplication(), params, Arrays.asList(modules), null);
        }
        return MRGSBilling.getInstance();
    }

    /** A player signed in and a game screen in front, as a purchase needs. */
    static Activity playerInGame(String userId) {
        // null leaves no user, which makes buyItem fail with "current user is unknown".
        MRGSUsers.getInstance().setUserId(userId);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static MRGSBillingEntities.MRGSBankProductsRequest request(String... skuTypePairs) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();
        // Takes SKU and type in pairs. An odd count throws on the last SKU, and no arguments give
        // an empty request.
        for (int i = 0; i < skuTypePairs.length; i += 2) {
            request.add(skuTypePairs[i], skuTypePairs[i + 1]);
        }
        return request;
    }
}
