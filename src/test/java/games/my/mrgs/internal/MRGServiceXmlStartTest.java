/*
 * Checks that the SDK start reads its settings from assets/MRGService.xml and that a second start
 * is refused. The SDK's host is first set to a local MRGSServerStandIn so the start's requests
 * reach it. MRGService.service is called first with the plain application context and must throw
 * IllegalArgumentException. It is then called with a ContextWrapper whose assets come from a
 * temporary zip holding the test resource, and the MRGSSettings singleton must then carry the
 * XML's values. A later start with other credentials must leave those options as they were.
 */
package games.my.mrgs.internal;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

/** The start from assets/MRGService.xml, in a process where nothing started the SDK before. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGServiceXmlStartTest {
    /**
     * TemporaryFolder makes a fresh directory for each test and deletes it afterwards, so each zip
     * that withConfigAsset writes lasts only for this test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsFromAssetsConfigOnce() throws Exception {
        MRGService.getInstance().setHost(new MRGSServerStandIn(TestServer.APP_ID, TestServer.SECRET).start().url());
        Application app = RuntimeEnvironment.getApplication();
        // The bare application context has no MRGService.xml among its assets, and the start is
        // expected to fail with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class,
                () -> MRGService.service(app, TestServer.APP_ID, TestServer.SECRET, null));

        // Each call to withConfigAsset writes a new zip and a new AssetManager with the same
        // content.
        MRGService.service(withConfigAsset(app), TestServer.APP_ID, TestServer.SECRET, null);
        assertTrue(MRGService.getInstance().isInitialized());
        MRGSSettings settings = MRGSSettings.getDefault();
        MRGServiceParams options = settings.getOptions();
        assertEquals(MRGSPlatform.ANDROID, options.getPlatform());
        assertEquals(TestServer.SECRET, options.getAppSecret());
        assertTrue(options.isDebuggable());
        // Values such as "store-page" and "af-key" come from the MRGService.xml test resource, so
        // changing that file means changing these expectations.
        assertEquals("store-page", options.getUtmSource());
        assertFalse(options.isAutomaticPaymentTracking());
        assertTrue(options.isClearNotificationTrayEnabled());
        // getXmlParams is looked up by the XML section name "AppsFlyer".
        assertEquals("af-key", settings.getXmlParams().get("AppsFlyer").getString("app_key"));
        assertTrue(settings.getXmlParams().get("AppsFlyer").optBoolean("enable"));

        // a second start is refused and keeps the running options
        MRGService.service(withConfigAsset(app), "other", "other-secret", null);
        // The options are read again here, so a second start that had replaced them would show its
        // "other" credentials.
        assertEquals(TestServer.APP_ID, settings.getOptions().getAppId());
        assertEquals(TestServer.SECRET, settings.getOptions().getAppSecret());
    }

    /** The application's context with assets/MRGService.xml taken from this test's resources. */
    private Context withConfigAsset(Context base) throws Exception {
        // newFile creates an empty file in the temporary folder; the zip written into it serves as
        // the archive the asset manager reads.
        File apk = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
             InputStream xml = getClass().getResourceAsStream("MRGService.xml")) {
            // The entry path starts with assets/ because the asset manager serves the files under
            // the archive's assets/ directory, named by their path below it.
            zip.putNextEntry(new ZipEntry("assets/MRGService.xml"));
            // Leaving the try block closes the zip, which finishes the archive on disk before
            // addAssetPath reads it.
            xml.transferTo(zip);
        }
        // This asset manager is given only this one path, so the wrapper's assets hold only the
        // test's MRGService.xml.
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        // The anonymous wrapper overrides only getAssets; every other call goes to the base
        // context.
        return new ContextWrapper(base) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
