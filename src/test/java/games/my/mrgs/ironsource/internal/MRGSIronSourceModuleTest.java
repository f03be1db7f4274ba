/*
 * Checks that an ironSource section in the server's remote config, fetched again through
 * updateConfig, reaches the ironSource module's implementation. The instance of MRGSIronSource is
 * cast to IronSourceWrapper, and getBase gives the object whose config is read back as JSON.
 */
package games.my.mrgs.ironsource.internal;

import android.app.Application;

import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.ironsource.MRGSIronSource;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSIronSourceModuleTest {

    @Test
    public void remoteIronSourceConfigReachesImplementation() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        // The nested metaData object with is_test_suite set to "enable" is the value expected at
        // the end.
        server.app().remoteConfig.put("ironSource", new JSONObject().put("metaData", new JSONObject().put("is_test_suite", "enable")));
        ((RemoteConfigImpl) MRGSRemoteConfig.getInstance()).updateConfig();

        IronSourceWrapper wrapper = (IronSourceWrapper) MRGSIronSource.getInstance();
        // The condition also requires the metaData key, because a config from the start's own
        // fetch may already be present without it.
        TestServer.waitFor(() -> wrapper.getBase().getConfig() != null && wrapper.getBase().getConfig().toJson().has("metaData"));
        assertEquals("enable", wrapper.getBase().getConfig().toJson().getJSONObject("metaData").getString("is_test_suite"));
    }
}
