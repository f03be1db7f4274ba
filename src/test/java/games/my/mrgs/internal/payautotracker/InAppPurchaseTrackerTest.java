package games.my.mrgs.internal.payautotracker;

import android.app.Application;

import com.android.billingclient.api.ProxyBillingActivity;

import games.my.mrgs.internal.lifecycle.LifecycleWatcher;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class InAppPurchaseTrackerTest {

    @Test
    public void billingActivityPauseAsksPlayBillingForHistory() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        ShadowLog.clear();

        ProxyBillingActivity billingActivity = Robolectric.buildActivity(ProxyBillingActivity.class).get();
        LifecycleWatcher.getInstance().onActivityPaused(billingActivity);

        // No Play Store here: the connection made for the history query is refused, so nothing is sent.
        TestServer.waitFor(() -> {
            List<String> logs = ShadowLog.getLogsForTag("MRGS").stream().map(log -> log.msg).collect(Collectors.toList());
            int asked = logs.indexOf("InAppPurchaseTracker Google Billing startConnection");
            return asked >= 0 && logs.subList(asked, logs.size()).stream().anyMatch(msg ->
                    msg.startsWith("InAppPurchaseTracker Google Billing client can not connect to billing service"));
        });
        assertTrue(server.received("payments_android_add").isEmpty());
    }
}
