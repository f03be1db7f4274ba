/*
 * Checks that the config fetched during the SDK start becomes the latest config. It also checks
 * that a later fetch, made after the server's remote config has changed, is passed to the update
 * listeners and replaces the latest config.
 */
package games.my.mrgs.internal.config;

import android.app.Application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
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
public class MRGSRemoteConfigTest {

    @Test
    public void configAnswerUpdatesLatestConfigAndListeners() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        // the start asked for the config
        TestServer.waitFor(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        MRGSConfig first = MRGSRemoteConfig.getInstance().getLatestConfig();
        assertTrue(first.isNewBillingAvailable());
        // The server's first answer has no ironSourceAdapter section, so the adapter config is
        // expected to be null.
        assertEquals(null, first.getIronSourceAdapterConfig());

        // the console changes the config; the next answer reaches the listeners
        server.app().remoteConfig.put("ironSourceAdapter", new JSONObject().put("loadWhileShow", true));
        server.app().remoteConfig.put("newBillingAvailable", false);
        // CopyOnWriteArrayList is used because the listener may add entries from another thread
        // while the test thread reads the list.
        List<MRGSConfig> updates = new CopyOnWriteArrayList<>();
        RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        // The listener is registered before updateConfig runs, so the answer to this request
        // cannot arrive unseen.
        remoteConfig.addOnUpdateConfigListener(updates::add);
        remoteConfig.updateConfig();

        // The start's answer may still be reaching its listeners, so the new one is the last update.
        TestServer.waitFor(() -> !updates.isEmpty() && !updates.get(updates.size() - 1).isNewBillingAvailable());
        MRGSConfig latest = MRGSRemoteConfig.getInstance().getLatestConfig();
        // Checks that the config given to the last listener call is the same one getLatestConfig
        // now returns.
        assertEquals(latest, updates.get(updates.size() - 1));
        assertTrue(latest.getIronSourceAdapterConfig().isLoadWhileShow());
    }
}
