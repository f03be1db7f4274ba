/*
 * Checks that the SDK starts once from code and that a second service call changes nothing. The
 * app id, the platform and the empty external SDK options from the first start remain. The second
 * call only writes a log line under the "MRGS" tag.
 */
package games.my.mrgs.internal;

import android.app.Application;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.settings.MRGSSettings;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGServiceImplTest {
    @Test
    public void startsFromCodeOnceAndASecondCallOnlyLogs() throws Exception {
        // TestServer.start is expected to have initialized the service in debuggable mode already.
        TestServer.start();
        MRGService service = MRGService.getInstance();
        assertTrue(service.isInitialized());
        assertTrue(service.isDebuggable());

        // A module parameter whose lambda returns null; it must not reach the external SDK
        // options.
        MRGSModuleParams moduleParams = () -> null;
        // A different app id, secret and platform, so any overwrite would show in the settings
        // checked next.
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
}
