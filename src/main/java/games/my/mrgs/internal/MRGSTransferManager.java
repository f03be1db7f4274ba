/*
 * Queues outgoing API requests in a shared in-memory buffer, adds device, app and session fields
 * to each, and uploads them from one low-priority background thread that wakes every five seconds
 * or when signalled. Metric requests are held back and merged into a single addMetric request once
 * five accumulate, five minutes pass, or the app pauses. Each send pass moves the whole buffer
 * into a queue of running requests and posts them one by one; a failed item goes back to the
 * buffer with the failed attempt's id and reason unless it is marked not to resend. While paused,
 * sending continues for fifteen seconds, and the buffer plus running requests are written
 * encrypted to disk, then reloaded at the front of the buffer when the thread starts.
 */
package games.my.mrgs.internal;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public class MRGSTransferManager {
    private static final int FIRST_SEND_TIME_S = 5;
    /**
     * Longest wait between loop passes; a signal from sendNow ends the wait sooner.
     */
    private static final int SEND_INTERVAL_S = 5;
    /**
     * How long after onPause the loop keeps sending before it stops until resume.
     */
    private static final int BACKGROUND_SENDING_TIME_S = 15;
    /**
     * When the buffer is empty and more than this many seconds have passed since the last send, an
     * "online" request is queued.
     */
    private static final int ONLINE_PERIOD_S = 180;

    /**
     * These three POST keys link a resent request to the attempt that failed.
     */
    private static final String J_PREVIOUS_REQUEST_FAIL_REASON = "previousRequestFailReason";
    private static final String J_PREVIOUS_REQUEST_IDENTIFIER = "previousRequestIdentifier";
    private static final String J_REQUEST_UNIQUE_ID = "requestUniqueId";

    /**
     * Requests waiting to be sent, in send order; every access synchronizes on this list, and
     * send-now items are inserted at index 0.
     */
    private static final List<MRGSMap> _sendingBuffer = new ArrayList<>();
    /**
     * Items taken by the current send pass and not yet finished; each send callback removes its
     * own item, and saveSendingBufferSync stores these too, so a pause in the middle of a pass
     * does not drop them.
     */
    private static final LinkedBlockingQueue<MRGSMap> runningRequests = new LinkedBlockingQueue<>();

    /**
     * Metric requests waiting to be merged; mergeMetrics swaps in a fresh list under the class
     * lock.
     */
    private static List<MRGSMap> _metrics = new ArrayList<>();
    private static final int METRICS_MERGE_SECONDS = 5 * 60;
    /**
     * Starts at 0, so the first loop pass merges at once because timeUnix() - 0 is far above 300.
     */
    private static int _metricsLastMergeTime;
    /**
     * Number of pending metrics at which addToSendingBuffer merges them at once instead of waiting
     * for the timer.
     */
    private static final int METRICS_SIZE = 5;

    private static MRGSLogSender logSender;
    private static Handler _handler = null;
    private static MRGSTransferManagerDelegate _delegate;
    /**
     * Written on the main thread by the handler and read on the sending thread, hence volatile.
     */
    private static volatile boolean _isReferChecked = false;

    private static volatile boolean _isPause = false;
    private static long _pauseStartTimestamp = 0L;
    /**
     * Unix seconds of the last pass that had a connection; 0 means none yet, so no online request
     * goes out before the first real send.
     */
    private static long _lastSendTime = 0L;

    /**
     * The loop waits on this condition while holding lock; sendNow signals it to cut the wait
     * short.
     */
    private static Condition sendNowCondition;
    private static ReentrantLock lock;
    private static Thread thread;

    private static final int HANDLER_TYPE_WILL_SEND_DATA = 1000;

    /**
     * Handler messages run on the main thread; only a true result from checkReferrer marks the
     * referrer as checked, so a false result is retried on the next send pass.
     */
    private static void initHandler()
    {
        _handler = new Handler(Looper.getMainLooper(), msg -> {
            int type = msg.arg1;

            if (type == HANDLER_TYPE_WILL_SEND_DATA) {
                if (((MRGServiceImpl) MRGService.getInstance()).checkReferrer()) {
                    _isReferChecked = true;
                }
                return true;
            }

            return false;
        });
    }

    /**
     * Synchronized so two callers cannot both see thread as null; every call replaces the delegate
     * and log sender, but the thread, lock and handler are created only on the first call. The
     * referrer flag comes from user defaults and is forced false on test devices so they check
     * again.
     */
    static synchronized void run(MRGSLogger logger, MRGSTransferManagerDelegate delegate){
        _delegate = delegate;
        logSender = new MRGSLogSender(logger);
        _isReferChecked = MRGS.getUserDefaults("MRGSIsRefferChecked", false);

        if (MRGService.getInstance().isTestDevice()) {
            _isReferChecked = false;
        }

        if (thread == null) {
            initHandler();

            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    // Requests stored in an earlier session are loaded first so they go out ahead
                    // of new ones.
                    MRGSTransferManager.openSendingBuffer();
                    // Waits at most five one-second sleeps for the advertising id; an interrupt
                    // only ends that sleep early.
                    int waitUntilTime = 5;
                    for (int i = 0; i < waitUntilTime; i++) {
                        // Wait up to a few seconds for the advertising id before the first send
                        if (!MRGSDevice.getInstance().isAdvertisingIdSet()) {
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e) {}
                        } else {
                            break;
                        }
                    }

                    // The lock is held for the whole pass; await releases it while waiting and
                    // returns after five seconds or a signal.
                    while (true) {
                        lock.lock();

                        try {
                            tryToMergeMetrics();
                            logSender.sendIfReady();
                            tryToSendData();
                            sendNowCondition.await(SEND_INTERVAL_S, TimeUnit.SECONDS);
                        }
                        catch (InterruptedException e) {
                            sendData();
                        }
                        finally {
                            lock.unlock();
                        }
                    }
                }
            };

            thread = new Thread(runnable, "MRGSTransferManagerThread");
            // Created after the Thread object but before start(), so the loop never sees a null
            // lock or condition.
            lock = new ReentrantLock();
            sendNowCondition = lock.newCondition();
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();

            if (MRGService.getInstance().isCrashReportEnabled()) {
                MRGSCrashReports.subscribe(thread);
            }
        }
    }

    /**
     * Sends in the foreground, or while paused for less than 15 seconds: paused at 1000, a pass at
     * 1010 sends, a pass at 1015 does not, since 15 is not below 15.
     */
    private static void tryToSendData(){
        if (!_isPause || _isPause && MRGS.timeUnix() - _pauseStartTimestamp < BACKGROUND_SENDING_TIME_S) {
            checkReferer();
            sendData();
        }
    }

    /**
     * Timed merge: with the last merge at 1000, passes before 1300 skip it and the first pass at
     * 1300 or later merges any pending metrics.
     */
    private static void tryToMergeMetrics(){
        if (MRGS.timeUnix() - _metricsLastMergeTime >= METRICS_MERGE_SECONDS) {
            _metricsLastMergeTime = MRGS.timeUnix();
            MRGSMap metric = mergeMetrics();
            if (metric != null && metric.size() > 0) {
                internalAddToSendingBuffer(metric);
            }
        }
    }

    /**
     * The check runs on the main thread later, so this send pass does not wait for it; _handler
     * exists only after run.
     */
    private static void checkReferer() {
        if (!_isReferChecked) {
            // The referrer has not been checked yet, so check it now before sending.
            Message message = new Message();
            message.arg1 = HANDLER_TYPE_WILL_SEND_DATA;
            _handler.sendMessage(message);
        }
    }

    /**
     * Locking is done on a background thread because lock.lock() blocks while a send pass holds
     * the lock; a signal with no thread waiting does nothing, and the item is then picked up on
     * the next pass.
     */
    private static void sendNow(){
        MRGSThreadUtil.invokeInBackground(() -> {
            if (lock != null && sendNowCondition != null) {
                lock.lock();
                sendNowCondition.signal();
                lock.unlock();
            }});
    }

    /**
     * Refreshes the date first, then, if there is anything to send and a connection, posts every
     * buffered item through requestRestClient and routes each result through one shared callback.
     */
    private static void sendData() {
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).dateChange();

        boolean isEmpty;

        synchronized (_sendingBuffer) {
            isEmpty = _sendingBuffer.isEmpty();

            if (isEmpty) {
                // Example: last send at 1000 and now 1181 gives 181 > 180, so an online request is
                // queued through the normal path and the pass goes on.
                if (_lastSendTime > 0 && MRGS.timeUnix() - _lastSendTime > ONLINE_PERIOD_S) {
                    MRGSMap params = new MRGSMap();
                    params.put("GET", new MRGSMap("action", "online"));
                    addToSendingBuffer(params);
                    isEmpty = false;
                }
            }
        }

        if (!isEmpty) {
            int reachability = MRGSDevice.getInstance().getReachability();
            // With no connection the items stay in the buffer for a later pass.
            if (reachability > 0) {
                // requestRestClient calls this callback directly, so it runs on the sending thread
                // during the loop below.
                SendCallback callback = new SendCallback() {
                    @Override
                    public void succeeded(MRGSMap sendItem, String response) {
                        // Removing the item here is what lets the peek loop below move on to the
                        // next one.
                        runningRequests.remove(sendItem);
                        MRGSIntegrationCheck.getInstance().atLeastOneNetworkRequestCompleted();
                        handleLoadData(response, (MRGSMap) sendItem.get("params"));
                    }

                    @Override
                    public void failed(MRGSMap sendItem, Exception e) {
                        runningRequests.remove(sendItem);
                        // The delegate hears of every failure, including ones that will be resent.
                        _delegate.uploadFailed(sendItem, e.getMessage(), (MRGSMap) sendItem.get("params"));
                        MRGSLog.d("exception = " + e.getLocalizedMessage());

                        synchronized (_sendingBuffer) {
                            MRGSMap params = (MRGSMap) sendItem.get("params");

                            boolean sendNow = false;
                            boolean dontResendOnFailure = false;

                            if (params != null) {
                                MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                                if (sendingParams != null) {
                                    Object item = sendingParams.get("SEND_NOW");

                                    // A missing flag counts as false.
                                    sendNow = item != null && (boolean) item;

                                    item = sendingParams.get("DONT_RESEND");

                                    dontResendOnFailure = item != null && (boolean) item;
                                }
                            }

                            // Store details about the failure so they go out with the retried request
                            if (!dontResendOnFailure) {
                                // Example: an item with requestUniqueId A fails, gets
                                // previousRequestIdentifier A, the failure message, and a new
                                // requestUniqueId B, all written into its own POST map before it
                                // is queued again.
                                if (params != null) {
                                    MRGSMap s_params = (MRGSMap) params.get("POST");
                                    if (s_params != null) {
                                        String previousRequestIdentifier = (String) s_params.get(J_REQUEST_UNIQUE_ID, "");

                                        s_params.addObject(J_PREVIOUS_REQUEST_IDENTIFIER, previousRequestIdentifier);
                                        s_params.addObject(J_PREVIOUS_REQUEST_FAIL_REASON, e.getMessage());
                                        s_params.addObject(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
                                    }
                                }

                                // Send-now items return to the front so they go out first on the
                                // next pass.
                                if (sendNow) {
                                    // Send-now requests go back to the front of the buffer
                                    _sendingBuffer.add(0, sendItem);
                                } else {
                                    _sendingBuffer.add(sendItem);
                                }
                            }
                        }
                    }
                };

                // Taking the whole buffer under its lock means items added during this pass wait
                // for the next one, and clearing it lets failure callbacks add items back without
                // duplicates.
                synchronized (_sendingBuffer) {
                    runningRequests.addAll(_sendingBuffer);
                    _sendingBuffer.clear();
                }

                // peek rather than poll keeps the item in runningRequests while it is being sent,
                // so a save in that window still includes it; both callback methods remove it,
                // which ends the loop once the queue is empty.
                while (true) {
                    MRGSMap sendItem = runningRequests.peek();
                    if (sendItem != null) {
                        requestRestClient(sendItem, callback);
                    } else {
                        break;
                    }
                }

                // Set only on passes that had a connection, which drives the online-request timer
                // above.
                _lastSendTime = MRGS.timeUnix();
            } else {
                MRGSLog.function();
                MRGSLog.d("can`t send, no internet connection");
            }
        }

        // While paused, the state on disk is refreshed after every pass.
        if (_isPause) {
            saveSendingBuffer();
        }
    }

    /**
     * Takes an already built send item; a send-now item goes to index 0, so the newest send-now
     * item is sent first.
     */
    static void addToSendingBufferReadyObject(MRGSMap object, boolean sendNow){
        synchronized (_sendingBuffer) {
            if (sendNow) {
                _sendingBuffer.add(0, object);
            } else {
                _sendingBuffer.add(object);
            }
            MRGSLog.d("addToSendingBufferReadyObject: " + _sendingBuffer.size());
        }
    }

    /**
     * Returns a copy so callers can iterate without holding the buffer lock.
     */
    static ArrayList<MRGSMap> getItemsFromSendingBuffer() {
        synchronized (_sendingBuffer) {
            return new ArrayList<>(_sendingBuffer);
        }
    }

    /**
     * Builds the request map and takes the same path as the map overload.
     */
    public static void addToSendingBuffer(MRGSRequest request){
        addToSendingBuffer(request.build());
    }

    /**
     * The static synchronized method holds the same class lock as the block in addToSendingBuffer.
     * Each pending metric's GET, minus its action, becomes one entry of POST.metrics; five metrics
     * give one request with action addMetric, multimetrics 1 and a five-entry list. An empty map
     * comes back when nothing is pending, which callers check by size.
     */
    private static synchronized MRGSMap mergeMetrics(){
        List<MRGSMap> items = _metrics;
        _metrics = new ArrayList<>();

        MRGSMap metrics = new MRGSMap();

        if (items.size() > 0) {
            MRGSMap post = new MRGSMap();
            MRGSList list = new MRGSList();
            for (MRGSMap item : items) {
                if (item != null) {
                    MRGSMap get = (MRGSMap) item.get("GET");
                    if (get != null) {
                        get.remove("action");
                        list.add(get);
                    }
                }
            }
            post.addObject("metrics", list);

            MRGSMap get = new MRGSMap();
            get.put("action", "addMetric");
            get.put("multimetrics", 1);

            metrics.put("GET", get);
            metrics.put("POST", post);
        }

        return metrics;
    }

    /**
     * Only a GET action exactly equal to "addMetric" counts as a metric.
     */
    private static boolean isMetric(MRGSMap request){
        MRGSMap get = (MRGSMap) request.get("GET");

        if (get != null) {
            String action = (String)get.get("action");
            if (!MRGSStringUtils.isEmpty(action) && action.equals("addMetric")) {
                return true;
            }
        }

        return false;
    }

    /**
     * Callers hold the class lock, so the list is not swapped during the add.
     */
    private static void saveMetric(MRGSMap request){
        _metrics.add(request);
    }

    private static boolean enoughMetricsToSend(){
        return _metrics != null && _metrics.size() >= METRICS_SIZE;
    }

    /**
     * Non-metric requests go straight to the buffer; a metric is stored and sent only when it is
     * the fifth pending one. Example: four pending, one more arrives, the size reaches 5, and the
     * five are replaced by one merged request.
     */
    public static void addToSendingBuffer(MRGSMap data) {
        boolean shouldAddData = true;

        if (isMetric(data)) {
            // Under the lock that mergeMetrics takes, so metrics added from several threads are
            // neither lost nor merged twice.
            synchronized (MRGSTransferManager.class) {
                saveMetric(data);
                shouldAddData = enoughMetricsToSend();

                if (shouldAddData) {
                    data = mergeMetrics();
                }
            }
        }

        if (shouldAddData) {
            internalAddToSendingBuffer(data);
        }
    }

    /**
     * All work happens in the openUDID callback: session, device and app fields go into GET, ids
     * and hardware data into POST, with a fresh requestUniqueId and empty previous-request fields.
     * The request is wrapped in a send item with status 1 under "params".
     */
    private static void internalAddToSendingBuffer(MRGSMap data){
        MRGSDevice.getInstance().getOpenUDID(openUdid -> {
            MRGSMap sendItem = new MRGSMap();
            sendItem.put("status", 1);

            MRGSMap get = (MRGSMap) data.get("GET");
            // A request without POST gets a new map, which is put back into data below.
            MRGSMap post = (MRGSMap) data.get("POST", new MRGSMap());
            Object sendNowValue = data.getFromPath(new Object[]{"SENDING_PARAMS", "SEND_NOW"});
            boolean sendNow = sendNowValue != null && (boolean) sendNowValue;

            Optional<String> gdprHash = MRGSIDCache.getGDPRHash();

            if (gdprHash.isPresent()) {
                get.put("gdprHash", gdprHash.get());
            }

            get.put("sessionId", ((MRGSApplicationImpl) MRGSApplication.getInstance()).getSessionId());

            post.put("openUDID", openUdid);

            if (DeviceUtils.hasAndroidId()) {
                post.put("udid", DeviceUtils.getAndroidId());
            }

            get.put("deviceName", MRGSDevice.getInstance().getName());
            post.put("localizedModel", MRGSDevice.getInstance().getModel());
            get.put("platform", MRGSDevice.getInstance().getPlatform());
            get.put("currentTime", MRGS.timeUnix());
            get.put("libVersion", "6.12.0:11392");
            get.put("protocol", "5.0");
            get.put("appId", MRGSApplication.getInstance().getAppId());

            if (DeviceUtils.hasAdvertisingId()) {
                post.put("idfa", DeviceUtils.getAdvertisingId());
            }

            if (DeviceUtils.hasVendorId()) {
                post.put("idfv", DeviceUtils.getVendorId());
            }

            get.put("appVersion", MRGSApplication.getInstance().getApplicationVersion());
            get.put("appBuild", MRGSApplication.getInstance().getApplicationBuild());
            get.put("systemVersion", MRGSDevice.getInstance().getSystemVersion());
            get.put("country", MRGSDevice.getInstance().getCountry());
            get.put("language", MRGSDevice.getInstance().getLanguage());

            // A userId supplied by the caller is kept; otherwise the current user's id is added if
            // there is one.
            if (post.objectForKey("userId") == null) {
                Optional<String> userIdOptional = MRGSUsers.getInstance().getCurrentUserIdOptional();
                userIdOptional.ifPresent(s->post.put("userId", s));
            }

            String appsFlyerId = ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
            if (MRGSStringUtils.isNotEmpty(appsFlyerId)) {
                post.put("appsflyerId", appsFlyerId);
            }

            post.put("memoryMax", MRGSDevice.getInstance().getHwMemoryMax());
            post.put("memoryUse", MRGSDevice.getInstance().getHwMemoryUse());
            if (DeviceUtils.isTestDevice()) {
                post.put("testDevice", 1);
            }
            post.put("reachability", MRGSDevice.getInstance().getReachability());

            post.put(J_REQUEST_UNIQUE_ID, generateUniqueRequestIdentifier());
            post.put(J_PREVIOUS_REQUEST_IDENTIFIER, "");
            post.put(J_PREVIOUS_REQUEST_FAIL_REASON, "");


            String utmSource = MRGS.getUserDefaults("MRGSUtmSource", "");
            // Tracking is added only when a stored utm source is non-empty and the caller did not
            // supply tracking.
            if (utmSource.length() > 0 && post.objectForKey("tracking") == null) {
                MRGSMap utmSourceDict = new MRGSMap("utm_source", utmSource);
                post.put("tracking", utmSourceDict);
            }

            data.put("POST", post);
            data.put("GET", get);

            sendItem.put("params", data);
            addToSendingBufferReadyObject(sendItem, sendNow);

            // The signal comes after the item is in the buffer, so the woken pass finds it.
            if (sendNow) {
                sendNow();
            }
        });
    }

    /**
     * Carries the request, its send item and the callback into the device-id result.
     */
    abstract static class SendUIDCallback implements MRGSDevice.CallbackOpenUDID {
        final MRGSMap params;
        final MRGSMap sendItem;
        final SendCallback callback;

        SendUIDCallback(MRGSMap params, MRGSMap sendItem, SendCallback callback){
            this.params = params;
            this.sendItem = sendItem;
            this.callback = callback;
        }
    }

    /**
     * The clone takes the status updates; callbacks receive the original sendItem, the object held
     * in runningRequests, so their remove finds it. Requests without params or GET fail at once
     * through the callback.
     */
    private static void requestRestClient(MRGSMap sendItem, SendCallback callback) {
        MRGSMap sendItemCopy = (MRGSMap) sendItem.clone();

        int status = Integer.parseInt(sendItemCopy.get("status").toString());
        if (status > 1) {
            MRGSLog.d("status > 1");
        }

        MRGSMap params = (MRGSMap) sendItemCopy.get("params");
        if (params == null) {
            sendItemCopy.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't params"));
            return;
        }

        MRGSMap get = (MRGSMap) params.get("GET");
        if (get == null) {
            sendItemCopy.put("status", 3);
            callback.failed(sendItem, new MRGSTransferException("Send object hasn't in params GET"));
            return;
        }

        SendUIDCallback uidCallback = new SendUIDCallback(params, sendItem, callback) {
            @Override
            public void result(String openUdid) {
                // Device ids are removed from GET so they travel only in POST.
                MRGSMap GET = (MRGSMap) params.get("GET");

                if (GET.containsKey("idfa")) {
                    GET.remove("idfa");
                }

                if (GET.containsKey("idfv")) {
                    GET.remove("idfv");
                }

                if (GET.containsKey("openUDID")) {
                    GET.remove("openUDID");
                }

                MRGSMap SENDING_PARAMS = (MRGSMap) params.get("SENDING_PARAMS");
                boolean isSecure = false;

                if (SENDING_PARAMS != null) {
                    Object item = SENDING_PARAMS.get("SECURE");
                    // The SECURE flag chooses the SSL endpoint over the plain one.
                    isSecure = item != null && (boolean) item;
                }

                String requestHash = MRGS.generateUniqueId();
                MRGSMap POST = (MRGSMap) params.get("POST");

                if (POST != null) {
                    if (openUdid != null) {
                        POST.put("openUDID", openUdid);
                    }

                    if (!POST.containsKey("idfa") && DeviceUtils.hasAdvertisingId()) {
                        POST.put("idfa", DeviceUtils.getAdvertisingId());
                    }

                    if (!POST.containsKey("idfv") && DeviceUtils.hasVendorId()) {
                        POST.put("idfv", DeviceUtils.getVendorId());
                    }
                }

                // The ids are added to POST before it is formatted, so the hash below covers them.
                String sGET = MRGS.formatForHTTP(GET, null);
                String sPOST = MRGS.formatForHTTP(POST, null);

                String action = GET.get("action").toString();
                MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
                String destination = isSecure ? host.getSSLAPI() : host.getAPI();
                // The hash is the md5 of the GET string, the POST string and the app secret joined
                // by "&".
                String url = destination + "?" + sGET + "&hash=" + getHash(action, sGET, sPOST);

                MRGSRestClient client = new MRGSRestClient(url);
                client.AddHeader("User-Agent", "MRGSHTTPRequest");
                // The ref header is a new id for each attempt, separate from requestUniqueId.
                client.AddHeader("ref", requestHash);
                client.AddHeader("action", action);
                client.AddParam("POST", sPOST);

                try {
                    client.Execute(MRGSRestClient.RequestMethod.POST);
                }
                catch (IOException e) {
                    // An IOException becomes a failure whose message carries the url and the
                    // cause.
                    callback.failed(sendItem, new MRGSTransferException("IOException url = " + url + " message = " + e.getMessage()));
                    return;
                }

                String response = client.getResponse();
                int responseCode = client.getResponseCode();

                // Only code 200 counts as success; any other code goes to failed with the url and
                // response body.
                if (responseCode != 200) {
                    MRGSLog.d("request url = " + url);
                    MRGSLog.d("responseCode = " + responseCode);
                    MRGSLog.d("response = " + response);
                    callback.failed(sendItem, new MRGSTransferException("ResponseCode = " + responseCode + " url = " + url + " response = " + response));
                }
                else {
                    callback.succeeded(sendItem, response);
                }
            }
        };

        // Fetch the device id only when GET doesn't already carry one
        if (get.valueForKey("openUDID") == null) {
            // Looked up only when GET has no openUDID; this call blocks the sending thread until
            // the id is available.
            uidCallback.result(DeviceUtils.getDeviceIdBlocking());
        }
        else {
            uidCallback.result(null);
        }
    }

    /**
     * Logs both strings except for LogToServer requests.
     */
    private static String getHash(String action, String GETString, String POSTString){
        if (!action.equals("LogToServer")) {
            MRGSLog.d("GETString = " + GETString);
            MRGSLog.d("--------------------------");
            MRGSLog.d("POSTString = " + POSTString);
        }

        return MRGS.md5(String.format("%s&%s&%s", GETString, POSTString, MRGSApplication.getInstance().getAppSecret()));
    }

    /**
     * A 200 response with an empty or null body is reported to the delegate as a failure with a
     * null request; the item has already been removed from runningRequests, so it is not sent
     * again.
     */
    private static void handleLoadData(String response, MRGSMap params) {
        if (response != null && response.length() != 0) {
            _delegate.uploadFinished(response, params);
            if (logSender != null) {
                logSender.onRequestSuccess(response, params);
            }
        }
        else {
            _delegate.uploadFailed(null, "Load Data is null", params);
        }
    }

    /**
     * Reads the stored file, decodes it with the buffer key, deserializes the list and puts it
     * ahead of items already buffered; a read or deserialization error is logged and the stored
     * data is skipped.
     */
    static void openSendingBuffer(){
        byte[] file_data = MRGSFileManager.readFile(MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
        if (file_data != null) {
            byte[] decodedData = MRGS.decode(file_data, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes());

            if (decodedData != null) {
                List<MRGSMap> objectarray = null;

                try {
                    ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(decodedData);
                    ObjectInputStream objectinputstream = new ObjectInputStream(byteArrayInputStream);

                    objectarray = (List<MRGSMap>) objectinputstream.readObject();
                }
                catch (Exception ex) {
                    Log.e("MRGService", ex.getMessage(), ex);
                    objectarray = null;
                }

                if (objectarray != null) {
                    synchronized(_sendingBuffer){
                        _sendingBuffer.addAll(0, objectarray);
                    }
                }
            }
        }
    }

    /**
     * Writes on a background thread; any error is only logged.
     */
    private static void saveSendingBuffer(){
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                saveSendingBufferSync();
            }
            catch (Throwable ex) {
                Log.e("MRGService", ex.getMessage(), ex);
            }
        });
    }

    /**
     * Clears only waiting requests; items in runningRequests stay.
     */
    static void clearSendingBuffer(){
        synchronized(_sendingBuffer){
            _sendingBuffer.clear();
        }
    }

    /**
     * Running requests come first, then the buffer, so reloading keeps that order. An item is left
     * out when its SENDING_PARAMS merely contains a NOT_STORE key, whatever its value. The list is
     * serialized under the buffer lock, and the file is written after the lock is released.
     */
    static void saveSendingBufferSync() throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        ObjectOutputStream objectoutputstream = new ObjectOutputStream(byteArrayOutputStream);

        synchronized(_sendingBuffer) {
            List<MRGSMap> all = new ArrayList<>(_sendingBuffer.size() + runningRequests.size());
            all.addAll(runningRequests);
            all.addAll(_sendingBuffer);

            List<MRGSMap> filtered = new ArrayList<>(all.size());
            for (MRGSMap item : all) {
                MRGSMap params = (MRGSMap) item.get("params");
                boolean isNotStoreRequest = false;

                if (params != null) {
                    MRGSMap sendingParams = (MRGSMap) params.get("SENDING_PARAMS");
                    if (sendingParams != null) {
                        isNotStoreRequest = sendingParams.containsKey("NOT_STORE");
                    }
                }

                if (!isNotStoreRequest) {
                    filtered.add(item);
                }
            }

            objectoutputstream.writeObject(filtered);
        }

        MRGSFileManager.writeFile(MRGS.encode(byteArrayOutputStream.toByteArray(), MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).getBytes()), MRGSFileManager.getWritableAppPath() + "sendBuf.buf");
    }

    /**
     * Ends the pause, so tryToSendData sends on every pass again.
     */
    static void onResume(){
        _isPause = false;
        _pauseStartTimestamp = 0l;
    }

    /**
     * Records the pause start for the 15-second window, merges any pending metrics even if there
     * are fewer than five, and saves the buffer.
     */
    static void onPause(){
        _isPause = true;
        _pauseStartTimestamp = MRGS.timeUnix();
        MRGSMap metric = mergeMetrics();
        if (metric != null && metric.size() > 0) {
            internalAddToSendingBuffer(metric);
        }
        saveSendingBuffer();
    }

    /**
     * Joins a generated id with the current time in milliseconds.
     */
    private static String generateUniqueRequestIdentifier(){
        return MRGS.generateUniqueId() + System.currentTimeMillis();
    }

    /**
     * Hears the result of every upload: the response and request params on success, and the error
     * text on failure.
     */
    public interface MRGSTransferManagerDelegate{
        void uploadFinished(String response, MRGSMap params);
        void uploadFailed(MRGSMap request, String error, MRGSMap params);
    }

    /**
     * Each attempt in requestRestClient ends in exactly one of these two calls.
     */
    interface SendCallback {
        void succeeded(MRGSMap sendItem, String response);
        void failed(MRGSMap sendItem, Exception e);
    }

    public static class MRGSTransferException extends Exception{
        public MRGSTransferException(String message) {
            super(message);
        }
    }
}
