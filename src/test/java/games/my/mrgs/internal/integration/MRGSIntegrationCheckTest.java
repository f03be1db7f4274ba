/*
 * Checks the integration check in two ways. Called directly with params that are not debuggable,
 * it reports DISABLED. Called through MRGService, after the server's app has been set to the
 * platform "amazon", it sends a request and reports FAILED with the server's reasons. Both calls
 * report into one list, so index 0 holds the direct call's result and index 1 the networked one's.
 */
package games.my.mrgs.internal.integration;

import android.app.Application;

import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSIntegrationCheckTest {

    @Test
    public void checkIntegrationReportsWhatServerAndSdkFound() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        List<MRGSIntegrationCheckResult> results = new CopyOnWriteArrayList<>();

        // outside debug mode nothing is sent
        MRGServiceParams release = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, MRGSPlatform.ANDROID);
        // results.get(0) is read at once, without waiting, so this path must report before
        // checkIntegration returns.
        MRGSIntegrationCheck.getInstance().checkIntegration(release, new MRGSModulesManager(), results::add);
        assertEquals(MRGSIntegrationCheckResult.Status.DISABLED, results.get(0).getStatus());

        // the server's app is an Amazon one, so it finds the sent platform invalid
        server.app().platform = "amazon";
        MRGService.getInstance().checkIntegration(results::add);
        // The network check answers asynchronously, so the test waits until the second result has
        // been added.
        TestServer.waitFor(() -> results.size() == 2);

        // The test reads the first request the server recorded on the checkIntegration endpoint.
        MRGSServerStandIn.Request sent = server.received("checkIntegration").get(0);
        assertEquals(MRGSPlatform.ANDROID.platformName, sent.post.get("platform"));
        // The sdks field holds JSON, which json("sdks") parses before the key is looked up.
        assertTrue(sent.json("sdks").has("google_billing"));
        MRGSIntegrationCheckResult result = results.get(1);
        assertEquals(MRGSIntegrationCheckResult.Status.FAILED, result.getStatus());
        // The reasons are matched as substrings of the text that getCheckResult returns.
        assertTrue(result.getCheckResult().contains("MRGSAppIdPlatformIsValid: false"));
        assertTrue(result.getCheckResult().contains("MRGS appId is incorrect"));
        assertTrue(result.getCheckResult().contains("integrationCheckNetworkRequestCompleted: true"));
    }
}
