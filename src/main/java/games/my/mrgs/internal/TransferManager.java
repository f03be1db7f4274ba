/*
 * Shares one client and one single-thread executor, so requestAsync calls and event batches run
 * one after another in submission order. ServiceApi.events builds the JSON body on the caller's
 * thread. On the worker it first resends kept batches and then sends the new one, and any batch
 * that fails again goes back into the list. run records the service that supplies the events host.
 * onPause asks the tracker to flush, and onResume queues a resend of kept batches.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.api.Call;
import games.my.mrgs.internal.api.Callback;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.tracker.Tracker;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Transport for plain HTTP calls: tracker event batches and the requests other parts hand to it.
 * Calls run one at a time on a background thread; an event batch that fails to send is kept and
 * sent again before the next batch or on resume.
 */
public final class TransferManager {
    /**
     * 30-second timeouts replace the builder's 10-second defaults; no interceptors are added.
     */
    private static final RestClient client = new RestClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
            .build();
    /**
     * One worker thread: requestAsync callbacks also run on it, so a slow callback delays every
     * later call and batch.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    private static final ServiceApi serviceApi = new ServiceApi();
    /**
     * Each entry is {endpoint, body}; every access locks the list itself.
     */
    private static final List<Object[]> unsentBatches = new LinkedList<>();

    /**
     * Set by run; while null, sendEvents takes the host from MRGService.getInstance().
     */
    private static volatile MRGServiceImpl service;

    private TransferManager() {
    }

    static void run(MRGServiceImpl mrgService) {
        service = mrgService;
    }

    static void onResume() {
        // Queued on the worker so the resend runs off the caller's thread and in order with other
        // work.
        executor.execute(TransferManager::sendUnsent);
    }

    static void onPause() {
        Tracker.getInstance().flush();
    }

    public static ServiceApi serviceApi() {
        return serviceApi;
    }

    public static RestClient getClient() {
        return client;
    }

    /**
     * The callback runs on the worker thread; an IOException goes to onFailure, while any HTTP
     * status, error codes included, goes to onResponse.
     */
    public static void requestAsync(HttpRequest request, Callback callback) {
        executor.execute(() -> {
            Call call = client.newCall(request);
            HttpResponse response;
            try {
                response = call.execute();
            } catch (IOException e) {
                callback.onFailure(call, e);
                return;
            }
            callback.onResponse(call, response);
        });
    }

    /**
     * Takes a snapshot and empties the list under the lock, then sends outside it, so each batch
     * that fails again is appended anew by sendEvents.
     */
    private static void sendUnsent() {
        List<Object[]> batches;
        synchronized (unsentBatches) {
            batches = new ArrayList<>(unsentBatches);
            unsentBatches.clear();
        }
        for (Object[] batch : batches) {
            sendEvents((String) batch[0], (String) batch[1]);
        }
    }

    private static void sendEvents(String endpoint, String body) {
        // The events host comes from the recorded service, else from the global instance.
        MRGSHost host = service != null ? service.getHost() : ((MRGServiceImpl) MRGService.getInstance()).getHost();
        HttpRequest request = new HttpRequest.Builder()
                .url(host.getEventsAPI() + endpoint)
                .post(HttpRequest.Body.create(MediaType.APPLICATION_JSON, body))
                .build();
        String failure;
        try {
            HttpResponse response = client.newCall(request).execute();
            // Only a 2xx answer counts as sent; e.g. a 500 is logged as "code 500 ..." and the
            // batch is kept like an IOException.
            if (response.isSuccessful()) {
                MRGSLog.d("TransferManager events sent to " + endpoint);
                return;
            }
            failure = "code " + response.code() + " " + response.message();
        } catch (IOException e) {
            failure = e.toString();
        }
        MRGSLog.d("TransferManager events to " + endpoint + " failed, cause: " + failure);
        synchronized (unsentBatches) {
            unsentBatches.add(new Object[]{endpoint, body});
        }
    }

    public static final class ServiceApi {
        private ServiceApi() {
        }

        /**
         * Sends one batch as {"appId": ..., "events": [...]} to the events URL of the endpoint.
         */
        public void events(String endpoint, List<JSONObject> events) {
            // Built before queuing, so a JSON error is logged and nothing is queued or kept.
            final String body;
            try {
                body = new JSONObject()
                        .put("appId", MRGSApplication.getInstance().getAppId())
                        .put("events", new JSONArray(events))
                        .toString();
            } catch (JSONException e) {
                MRGSLog.error("TransferManager events failed, cause: " + e);
                return;
            }
            // Kept batches go first so they reach the server ahead of the new one; those failing
            // again are back in the list before the new batch is tried.
            executor.execute(() -> {
                sendUnsent();
                sendEvents(endpoint, body);
            });
        }
    }
}
