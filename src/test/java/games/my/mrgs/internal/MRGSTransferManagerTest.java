/*
 * Sends a raw request map through the transfer manager's buffer and follows it to the local server
 * and back to the registered delegate. It covers a failed first attempt and its resend, the appId
 * and hash checks, the server-data delegate, and an empty PromoBanners answer. The delegate is
 * registered under the same "echo" name that the request carries as its GET "action".
 */
package games.my.mrgs.internal;

import android.app.Application;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSTransferManagerTest {

    @Test
    public void requestsReachServerAndAnswersReachDelegates() throws Exception {
        MRGSServerStandIn server = TestServer.start();
        AtomicInteger calls = new AtomicInteger();
        // The first call fails with HTTP 500; later calls answer with twice the posted value, so
        // 21 comes back as 42.
        server.onAction("echo", r -> {
            if (calls.incrementAndGet() == 1) {
                throw new MRGSServerStandIn.HttpError(500, "busy");
            }
            return new JSONObject().put("response", new JSONObject().put("doubled", 2 * Integer.parseInt(r.post.get("value"))));
        });
        List<String> answers = new CopyOnWriteArrayList<>();
        List<String> failures = new CopyOnWriteArrayList<>();
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("echo", new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String response, MRGSMap params) {
                answers.add(response);
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
                failures.add(error);
            }
        });

        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "echo"));
        request.put("POST", new MRGSMap("value", 21));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(request);

        TestServer.waitFor(() -> answers.size() == 1);
        // The 500 is reported to the delegate once, before the resent request succeeds.
        assertEquals(1, failures.size());
        assertEquals(42, new JSONObject(answers.get(0)).getJSONObject("response").getInt("doubled"));
        List<MRGSServerStandIn.Request> sent = server.received("echo");
        assertEquals(2, sent.size());
        // the kept request went out again, naming the failed one
        assertEquals(sent.get(0).post.get("requestUniqueId"), sent.get(1).post.get("previousRequestIdentifier"));
        assertTrue(sent.get(1).post.get("previousRequestFailReason").contains("500"));
        for (MRGSServerStandIn.Request r : sent) {
            assertNull(r.rejection); // appId and hash accepted
            assertEquals(TestServer.APP_ID, r.get.get("appId"));
        }

        // the server data answer reaches the MRGSServerDataDelegate on the main thread
        TestServer.waitFor(() -> !TestServer.serverData.isEmpty());
        // The test expects level 7 in the first server-data map the delegate received.
        assertEquals(7, ((Number) TestServer.serverData.get(0).get("level")).intValue());

        // a PromoBanners answer without a response leaves the sender running
        server.onAction("PromoBanners", r -> new JSONObject());
        MRGSMap banners = new MRGSMap("GET", new MRGSMap("action", "PromoBanners"));
        banners.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(banners);
        // The same echo request, sent after the empty banner answer, must still be answered; the
        // handler's counter is past 1 by now, so it answers at once.
        MRGSTransferManager.addToSendingBuffer(request);
        TestServer.waitFor(() -> answers.size() == 2);
    }
}
