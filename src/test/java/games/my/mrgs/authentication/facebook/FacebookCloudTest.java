package games.my.mrgs.authentication.facebook;

import android.app.Activity;
import android.app.Application;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.authentication.AuthTestService;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSSocial;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.FacebookCloudDaemonStandIn;
import standin.FacebookGraphStandIn;
import standin.FacebookTestRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Facebook on the FACEBOOK_CLOUD platform, through the cloud daemon and Graph stand-ins. The SDK
 * runs in a sandbox of its own so that it starts on this platform. The library keeps its daemon
 * receiver, and whether it runs in the cloud, once per sandbox (from the first test that asks the
 * daemon), so login and game requests run in one test.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.authentication.facebook")
public class FacebookCloudTest {
    /**
     * Thread-safe, since callbacks may add while waitFor reads on the test thread. Results are
     * kept in arrival order.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();

    private final MRGSLoginCallback loginCallback = new MRGSLoginCallback() {
        @Override
        public void onSuccess(MRGSCredentials credentials) {
            results.add(credentials);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };

    private final MRGSSocial.GameRequestResultCallback sentCallback = new MRGSSocial.GameRequestResultCallback() {
        @Override
        public void onSuccess(List<String> recipients) {
            results.add(recipients);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };

    /**
     * Takes the oldest result, waiting up to 20 s. Each call pairs with one earlier request, so a
     * skipped result shifts all later checks.
     */
    private Object next() throws Exception {
        AuthTestService.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    private FacebookCloudDaemonStandIn daemon;
    private Activity activity;
    private final MRGSFacebook facebook = MRGSFacebook.getInstance();

    @Before
    public void start() throws Exception {
        // Only the first test in the sandbox really starts the SDK, and that start fixes
        // FACEBOOK_CLOUD.
        AuthTestService.start(MRGSPlatform.FACEBOOK_CLOUD, MRGSFacebookAuthParams.init("1234567"));
        FacebookGraphStandIn graph = FacebookTestRoute.graph();
        graph.addAccount("100", "Alice", new byte[0]);
        graph.addAccount("200", "Bob", new byte[0]);
        graph.addAccount("300", "Carol", new byte[0]);
        // 100 is friends with 200 and 300; 200 and 300 are not friends with each other.
        graph.makeFriends("100", "200");
        graph.makeFriends("100", "300");
        // Installed on each test's new Application, with the same app id as the Facebook params.
        daemon = new FacebookCloudDaemonStandIn(graph, "1234567").install(RuntimeEnvironment.getApplication());
        activity = AuthTestService.activity();
    }

    @Test
    public void loginAfterAFailedOneAndGameRequestsGoThroughTheDaemon() throws Exception {
        // Nobody is logged in on the daemon: every try fails at once, and the login fails.
        facebook.login(activity, loginCallback);
        assertTrue(next() instanceof MRGSError);
        assertFalse(facebook.isLoggedIn());

        // The first login has to fail before this sign-in, so that both paths run in this single
        // test.
        daemon.signIn("100");
        facebook.login(activity, loginCallback);
        MRGSCredentials credentials = (MRGSCredentials) next();
        assertEquals("100", credentials.getUserId());
        assertEquals("Alice", credentials.getUser().getFullName());
        assertTrue(facebook.isLoggedIn());

        // With explicit recipients, only those get the request: ["200"].
        facebook.sendGameRequest("Join", "Play with me", false, Collections.singletonList("200"), sentCallback);
        assertEquals(Collections.singletonList("200"), next());
        // Without recipients the request goes to all of Alice's friends, in the order they were
        // made: 200, then 300.
        facebook.sendGameRequest("Join", "Help me", false, sentCallback);
        assertEquals(Arrays.asList("200", "300"), next());
    }
}
