package games.my.mrgs.authentication;

import android.app.Activity;
import android.os.Looper;

import com.facebook.internal.FacebookInitProvider;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import standin.MRGSServerStandIn;

import static org.junit.Assert.assertTrue;

/**
 * Starts the server stand-in and the SDK once per sandbox with the given platform and module
 * params, as a game would, and gives each test a running activity.
 */
public final class AuthTestService {
    public static final String APP_ID = "778";
    public static final String SECRET = "auth-secret";

    /**
     * Shared by every test in the sandbox: the server and the SDK start only once, on the first
     * call to start.
     */
    private static MRGSServerStandIn server;

    private AuthTestService() {
    }

    /**
     * The SDK on the Android platform with Google Play Games, MyGames and Facebook params.
     */
    public static MRGSServerStandIn startAndroid() throws Exception {
        return start(MRGSPlatform.ANDROID, MRGSGooglePlayGamesParams.init("web-client-id"),
                MRGSMyGamesAuthParams.init("mygames-client"), MRGSFacebookAuthParams.init("1234567"));
    }

    /**
     * Synchronized so that two first calls start one server and one SDK. Later calls ignore
     * platform and modules, so the first caller's platform stays for the whole sandbox.
     */
    public static synchronized MRGSServerStandIn start(MRGSPlatform platform, MRGSModuleParams... modules) throws Exception {
        if (server == null) {
            server = new MRGSServerStandIn(APP_ID, SECRET).start();
            // The server's app must match this app's package and platform before the SDK starts
            // against it.
            server.app().bundleId = RuntimeEnvironment.getApplication().getPackageName();
            server.app().platform = platform.platformName;
            // Android creates the manifest's providers (here the Facebook SDK's start) as the app
            // starts; Robolectric leaves that to the test.
            Robolectric.setupContentProvider(FacebookInitProvider.class);
            // Set before service() so the SDK's first requests already reach this server.
            MRGService.getInstance().setHost(server.url());
            MRGServiceParams params = MRGServiceParams.init(APP_ID, SECRET, platform);
            params.setDebuggable(true);
            MRGService.service(RuntimeEnvironment.getApplication(), params, Arrays.asList(modules), null);
        } else {
            // Robolectric gives every test a new Application; the process's one application
            // keeps the SDK's activity watcher.
            RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(ActivityLifecycleWatcher.getInstance());
        }
        return server;
    }

    public static Activity activity() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Runs the main looper and waits (up to 20 s) until condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Only the main thread idles the main looper; any other caller just polls every 20 ms.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(20);
        }
        // Checked once more after the loop, so a condition that turns true during the last sleep
        // still passes.
        assertTrue("timed out", condition.getAsBoolean());
    }
}
