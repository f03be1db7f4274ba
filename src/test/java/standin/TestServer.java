package standin;

import android.os.Looper;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/**
 * Starts the server stand-in once per process and the SDK against it, as a game would.
 */
public final class TestServer {
    public static final String APP_ID = "777";
    public static final String SECRET = "test-secret";
    /**
     * Copy-on-write, so a test can iterate over the list while the delegate appends from whichever
     * thread the SDK calls it on.
     */
    public static final List<MRGSMap> serverData = new CopyOnWriteArrayList<>();

    private static MRGSServerStandIn server;

    /**
     * Synchronized, so concurrent first calls build only one server and start the SDK once. Every
     * later call returns that server untouched.
     */
    public static synchronized MRGSServerStandIn start() throws Exception {
        if (server == null) {
            server = new MRGSServerStandIn(APP_ID, SECRET).start();
            // The app record is set before MRGService.service below starts the SDK, so the SDK's
            // first requests already meet the package name, server data and remote config.
            server.app().bundleId = RuntimeEnvironment.getApplication().getPackageName();
            server.app().serverData.put("level", 7);
            server.app().remoteConfig.put("newBillingAvailable", true);
            MRGService.getInstance().setHost(server.url());
            MRGServiceParams params = MRGServiceParams.init(APP_ID, SECRET, MRGSPlatform.ANDROID);
            params.setDebuggable(true);
            MRGService.service(RuntimeEnvironment.getApplication(), params, new ArrayList<>(),
                    new MRGSServerData.MRGSServerDataDelegate() {
                        @Override
                        public void loadServerDataDidFinished(MRGSMap data) {
                            serverData.add(data);
                        }

                        @Override
                        public void loadPromoBannersDidFinished(MRGSMap promoBanners) {
                        }
                    });
        }
        return server;
    }

    /** Runs the main looper and waits (up to 60 s) until condition holds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The deadline is wall-clock time, 60 000 ms away, and each round sleeps 50 ms, so the
        // loop runs about 1200 rounds at most. The final assert checks the condition once more, so
        // a condition that turns true during the last sleep still passes.
        long end = System.currentTimeMillis() + 60_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            // Only the main thread idles the main looper; on another thread the loop just sleeps
            // and waits for others to run it.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowLooper.idleMainLooper();
            }
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }
}
