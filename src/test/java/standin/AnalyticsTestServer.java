/*
 * Starts MRGSServerStandIn and the SDK once per process, with AppsFlyer params set in code, and
 * registers payment products and billing actions first. Both methods are synchronized on the
 * class, and the null check on server makes the first caller do all the setup; later callers get
 * the same server. start also opens a first activity, but only when it is the call that does the
 * setup.
 */
package standin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;

import com.google.android.gms.measurement.AppMeasurementService;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;

import java.util.Collections;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the server stand-in and the SDK with AppsFlyer on (params in code), once per process;
 * {@link #start} then opens the game's first activity.
 */
public final class AnalyticsTestServer {
    /**
     * Set by startSdk and null before that; tests use it to reach the registered payment products.
     */
    public static PaymentsServerActions payments;
    /**
     * Serves both as the shared server and as the flag that setup has already run.
     */
    private static MRGSServerStandIn server;

    public static synchronized MRGSServerStandIn start() throws Exception {
        // If startSdk ran first, server is already set and start returns without opening the
        // activity.
        if (server == null) {
            startSdk();
            // setup moves the activity through create, start and resume.
            Robolectric.buildActivity(Activity.class).setup();
        }
        return server;
    }

    public static synchronized MRGSServerStandIn startSdk() throws Exception {
        if (server == null) {
            Application app = RuntimeEnvironment.getApplication();
            // Makes Robolectric log messages tagged "FA" at VERBOSE level.
            ShadowLog.setLoggable("FA", android.util.Log.VERBOSE);
            shadowOf(app).grantPermissions("android.permission.INTERNET", "android.permission.ACCESS_NETWORK_STATE",
                    "android.permission.WAKE_LOCK");
            // Android binds the app's own measurement service in process; Robolectric is handed its binder.
            shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AppMeasurementService.class),
                    Robolectric.buildService(AppMeasurementService.class).create().get()
                            .onBind(new Intent("com.google.android.gms.measurement.START")));
            // The server is started before anything is registered on it, and its URL is read
            // below.
            server = new MRGSServerStandIn(TestServer.APP_ID, TestServer.SECRET).start();
            // The flag is set before the SDK starts, so the first config answer already carries
            // it.
            server.app().remoteConfig.put("afAdRevenueReportingEnabled", true);
            payments = PaymentsServerActions.register(server);
            payments.addProduct("gems_100", 1.99, "EUR", 2.15, false);
            payments.addProduct("vip_month", 9.99, "EUR", 10.79, true);
            payments.addProduct("gold_chest", 54.99, "USD", 54.99, false);
            BillingServerActions.register(server);
            MRGService.getInstance().setHost(server.url());
            MRGServiceParams params = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, MRGSPlatform.ANDROID);
            params.setDebuggable(true);
            MRGSAppsFlyerParams appsFlyer = MRGSAppsFlyerParams.init("evolution2-af-key");
            appsFlyer.setDebuggable(true);
            appsFlyer.setForwardMetricsEnabled(true);
            MRGSUsers.getInstance().setUserId("evo-af-user-76"); // a user of an earlier launch
            // The AppsFlyer params are passed as a one-element list with the main params; the last
            // argument is null.
            MRGService.service(app, params, Collections.singletonList(appsFlyer), null);
        }
        return server;
    }
}
