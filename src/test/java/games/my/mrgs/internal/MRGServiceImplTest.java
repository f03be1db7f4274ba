package games.my.mrgs.internal;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGServiceImplTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void startsFromCodeOnceAndASecondCallOnlyLogs() throws Exception {
        TestServer.start();
        MRGService service = MRGService.getInstance();
        assertTrue(service.isInitialized());
        assertTrue(service.isDebuggable());

        MRGSModuleParams moduleParams = () -> null;
        MRGService.service(RuntimeEnvironment.getApplication(),
                MRGServiceParams.init("other", "other-secret", MRGSPlatform.AMAZON),
                Collections.singletonList(moduleParams), null);

        MRGSSettings settings = MRGSSettings.getDefault();
        assertEquals(TestServer.APP_ID, settings.getOptions().getAppId());
        assertEquals(MRGSPlatform.ANDROID, settings.getOptions().getPlatform());
        assertTrue(settings.getExtSdkOptions().isEmpty());
        assertTrue(ShadowLog.getLogsForTag("MRGS").stream()
                .anyMatch(log -> log.msg.contains("called more than once")));
    }

    @Test
    public void startsFromAssetsConfig() throws Exception {
        TestServer.start();
        Application app = RuntimeEnvironment.getApplication();
        assertThrows(IllegalArgumentException.class,
                () -> MRGServiceImpl.service(app, TestServer.APP_ID, TestServer.SECRET, null));

        MRGSSettings settings = MRGSSettings.getDefault();
        MRGServiceParams running = settings.getOptions();
        try {
            MRGServiceImpl.service(withConfigAsset(app), TestServer.APP_ID, TestServer.SECRET, null);

            MRGServiceParams options = settings.getOptions();
            assertEquals(MRGSPlatform.ANDROID, options.getPlatform());
            assertEquals(TestServer.SECRET, options.getAppSecret());
            assertTrue(options.isDebuggable());
            assertEquals("store-page", options.getUtmSource());
            assertFalse(options.isAutomaticPaymentTracking());
            assertTrue(options.isClearNotificationTrayEnabled());
            assertEquals("af-key", settings.getXmlParams().get("AppsFlyer").getString("app_key"));
            assertTrue(settings.getXmlParams().get("AppsFlyer").optBoolean("enable"));
        } finally {
            settings.setOptions(running);
        }
    }

    /** The application's context with assets/MRGService.xml taken from this test's resources. */
    private Context withConfigAsset(Context base) throws Exception {
        File apk = folder.newFile("config.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk));
             InputStream xml = getClass().getResourceAsStream("MRGService.xml")) {
            zip.putNextEntry(new ZipEntry("assets/MRGService.xml"));
            xml.transferTo(zip);
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return new ContextWrapper(base) {
            @Override
            public AssetManager getAssets() {
                return assets;
            }
        };
    }
}
