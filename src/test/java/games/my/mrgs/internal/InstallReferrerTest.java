/*
 * Checks that an install referrer caught by the broadcast receiver before the SDK starts is still
 * sent to the server. It goes out as a separate Tracking request after the one carrying the UTM
 * source from the start parameters. The server is started by hand here so its host can be set
 * before the service starts.
 */
package games.my.mrgs.internal;

import android.app.Application;
import android.content.Intent;

import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InstallReferrerTest {
    @Test
    public void aReferrerReceivedBeforeTheStartIsSentBesideTheUtmSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The referrer arrives in query-string form, before any service exists.
        new MRGSBroadcastReceiver().onReceive(app, new Intent(MRGSBroadcastReceiver.ACTION_INSTALL_REFERRER)
                .putExtra("referrer", "utm_source=evo-ads&utm_medium=cpc&utm_campaign=winter24"));
        MRGSServerStandIn server = new MRGSServerStandIn(TestServer.APP_ID, TestServer.SECRET).start();
        MRGService.getInstance().setHost(server.url());
        MRGServiceParams params = MRGServiceParams.init(TestServer.APP_ID, TestServer.SECRET, MRGSPlatform.ANDROID);
        params.setUtmSource("evo-winter-promo");
        MRGService.service(app, params);

        // the utm source request goes first; its OK answer arrives before the referrer is looked at
        server.await("Tracking", 1, 20_000);
        // The pause gives the referrer request time to follow the first answer before polling for
        // it.
        Thread.sleep(500);
        TestServer.waitFor(() -> server.received("Tracking").size() >= 2);
        List<MRGSServerStandIn.Request> sent = server.received("Tracking");
        // The first request holds only the parameter's utm_source; the referrer's three fields go
        // out in the second.
        assertEquals("{\"utm_source\":\"evo-winter-promo\"}", sent.get(0).json("tracking").toString());
        assertEquals("evo-ads", sent.get(1).json("tracking").getString("utm_source"));
        assertEquals("cpc", sent.get(1).json("tracking").getString("utm_medium"));
        assertEquals("winter24", sent.get(1).json("tracking").getString("utm_campaign"));
    }
}
