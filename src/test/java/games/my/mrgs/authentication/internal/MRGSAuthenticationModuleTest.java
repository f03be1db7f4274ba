/*
 * Checks that the MyGames client id set at startup reaches MRGSMyGames and also the
 * integration-check request the SDK sends. AuthTestService.startAndroid starts the SDK and returns
 * the recorder of server requests. checkIntegration answers through a callback, so the test polls
 * until one result arrives before reading the recorded requests.
 */
package games.my.mrgs.authentication.internal;

import android.app.Application;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.AuthTestService;
import games.my.mrgs.authentication.mygames.MRGSMyGames;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;

import static org.junit.Assert.assertEquals;

/**
 * The authentication module hands the MyGames params on; started in the same sandbox and with
 * the same module params as the Google Play Games tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.authentication.google")
public class MRGSAuthenticationModuleTest {

    @Test
    public void myGamesParamsReachMyGamesAndTheIntegrationRequest() throws Exception {
        MRGSServerStandIn server = AuthTestService.startAndroid();
        assertEquals("mygames-client", MRGSMyGames.getInstance().getClientId());

        // A CopyOnWriteArrayList lets the callback add a result while waitFor reads the size from
        // the test thread.
        List<MRGSIntegrationCheckResult> results = new CopyOnWriteArrayList<>();
        MRGService.getInstance().checkIntegration(results::add);
        AuthTestService.waitFor(() -> results.size() == 1);
        List<MRGSServerStandIn.Request> sent = server.received("checkIntegration");
        // Reads the last recorded checkIntegration request, so the assertion concerns the request
        // this call sent; its post field mygames_client_id must carry the client id.
        assertEquals("mygames-client", sent.get(sent.size() - 1).post.get("mygames_client_id"));
    }
}
