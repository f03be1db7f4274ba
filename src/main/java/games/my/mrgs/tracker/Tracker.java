/*
 * Batches analytics events per server endpoint and sends them through TransferManager. Most public
 * track methods validate input on the caller's thread and then hand work to a background thread.
 * There the event is serialized, usually enriched by EventEnrichment, and passed to recordEvent,
 * which size-checks it, appends it to its endpoint's list and may flush. A flush sends every
 * endpoint's queue when one list reaches 20 events or a minute has passed since the last flush,
 * splitting each list by body size. Wherever both locks are held, the events map lock is taken
 * before the Tracker monitor.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSAppsflyerMetricsDispatcher;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class Tracker {

    private static final String TAG = "MRGSTracker";

    /**
     * One minute expressed as 60 seconds; flushIfNeed adds it to lastSentTime and compares the sum
     * with MRGS.timeUnix.
     */
    private static final int MAX_TIME_TO_SENDING =
            (int) TimeUnit.MINUTES.toSeconds(1);

    /**
     * When a single endpoint's list reaches this count, a flush is triggered.
     */
    private static final int MAX_SIZE_TO_SENDING = 20;

    /**
     * 131070 bytes. Larger events are dropped in canSendEvent, and queued lists are split against
     * this limit in sendSafety.
     */
    private static final int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2;

    /**
     * Endpoint for event names missing from endpointsMap; only events sent here get an eventName
     * field.
     */
    private static final String DEFAULT_EVENT_ENDPOINT = "event/custom/";

    /**
     * Params key read for the endpoint of mrgs_custom_endpoint events.
     */
    private static final String PARAM_ENDPOINT_NAME = "mrgs_endpoint";

    private static final String PARAM_EVENT_NAME = "eventName";

    /**
     * Event name whose endpoint comes from its own params rather than from endpointsMap.
     */
    private static final String CUSTOM_EVENT_NAME = "mrgs_custom_endpoint";

    //Events Endpoint names
    private static final String REC_SYS_EVENT_NAME = "mrgs_recsys_event";

    public static final String AD_LOADED_EVENT_NAME = "mrgs_ad_loaded_revenue_event";

    public static final String AD_REVENUE_EVENT_NAME = "mrgs_ad_revenue_event";

    /**
     * Pending events keyed by the endpoint path after fixEndpoint. The map is also the lock held
     * whenever events are added or flushed.
     */
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    /**
     * Filled in the constructor and only read afterwards, which is why getEndpoint reads it
     * without a lock.
     */
    private final Map<String, String> endpointsMap = new HashMap<>();
    /**
     * Default params merged into trackEvent(String, Map) events, guarded by their own monitor.
     */
    private final Map<String, Object> extraParams = new HashMap<>();

    /**
     * Starts at 0, so the first recorded event is already past the one-minute window. flush
     * updates it only once the service is initialized, so until then every recorded event attempts
     * a flush.
     */
    private long lastSentTime = 0;

    @SuppressWarnings("Java8ReplaceApisByValue")
    Tracker() {
        endpointsMap.put("mrgs_chat_message", "event/chat/add/");
        endpointsMap.put("mrgs_agreement_accepted", "event/agreementAcceptance/");
        endpointsMap.put("mrgs_recsys_event", "event/recsys/ingame/");
        endpointsMap.put("mrgs_ad_revenue_event", "event/adRevenue/");
        endpointsMap.put("mrgs_ad_loaded_revenue_event", "event/loadedAdRevenue/");
        endpointsMap.put("advertising_tracking_error", "event/stat/");
        endpointsMap.put("mrgs_sdk_self_diagnostic", "event/stat/");
    }

    private static volatile Tracker instance;

    /**
     * Double-checked locking: the volatile field lets the unsynchronized first read see a fully
     * built instance, and the lock ensures only one Tracker is created.
     */
    public static Tracker getInstance() {
        Tracker local = instance;
        if (local == null) {
            synchronized (Tracker.class) {
                local = instance;
                if (local == null) {
                    instance = local = new Tracker();
                }
            }
        }
        return instance;
    }

    /**
     * set up default event parameters
     * @param params map of params
     */
    @SuppressWarnings("unused")
    public void setDefaultEventParameters(Map<String, Object> params) {
        MRGSLog.function();

        MRGSLog.d("Setup default event parameters: " + params);

        // Replaces all defaults rather than merging; the map is read later on background threads,
        // under the same lock.
        synchronized (extraParams) {
            extraParams.clear();
            extraParams.putAll(params);
        }
    }

    public void trackEvent(MRGSTrackerEvent event) {
        MRGSLog.vp(TAG + " trackEvent: " + event);

        if (event == null) {
            MRGSLog.d(TAG + " trackEvent, failed: event cannot be null");
            return;
        }

        if (MRGSStringUtils.isEmpty(event.endpoint)) {
            MRGSLog.d(TAG + " trackEvent, failed: event's endpoint cannot be null or empty");
            return;
        }

        // toJson and enrichment run on a background thread; a toJson failure is logged there and
        // the event is dropped.
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                final String endpoint = event.endpoint;
                final JSONObject data = event.toJson();
                EventEnrichment.enrich(data, enrichedData -> recordEvent(endpoint, enrichedData));
            } catch (JSONException e) {
                MRGSLog.error(TAG + " trackEvent(MRGSTrackerEvent) failed, cause: " + e);
            }
        });
    }

    public void trackEvent(final String eventName, final Map<String, Object> params) {
        MRGSLog.d(TAG + " trackEvent: " + eventName);
        // Empty only for mrgs_custom_endpoint with non-null params that lack a non-empty String
        // under mrgs_endpoint; with null params, the event falls back to the default endpoint.
        final String endpoint = getEndpoint(eventName, params);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d("Received custom endpoint event with no endpoint. Skipping.");
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> {
            Map<String, Object> fullParams = new HashMap<>();
            // The merge order sets priority: eventName first, then defaults, then the call's own
            // params, so later maps win on equal keys. Example: defaults {level:1} and params
            // {level:5} send level 5. Enrichment then overwrites its own keys on top.
            if (endpoint.equals(DEFAULT_EVENT_ENDPOINT)) {
                fullParams.put(PARAM_EVENT_NAME, eventName);
            }
            // Defaults are copied under the same lock that setDefaultEventParameters uses, so a
            // replacement in progress is never seen half done.
            synchronized (extraParams) {
                if (!extraParams.isEmpty()) {
                    fullParams.putAll(extraParams);
                }
            }
            if (params != null && !params.isEmpty()) {
                fullParams.putAll(params);
            }
            EventEnrichment.enrich(new JSONObject(fullParams),
                    data -> recordEvent(endpoint, data));
        });
    }

    /**
     * Sends the user profile of the current user.
     */
    public void trackUserProfile(MRGSTrackerUserProfile profile) {
        MRGSLog.d(TAG + " trackUserProfile: " + profile);

        if (profile == null) {
            MRGSLog.d(TAG + " trackUserProfile, failed: profile cannot be null");
            return;
        }
        // A current user id is required. The profile is stamped with it and with the update time
        // on the caller thread, before the background send.
        String userId = MRGSUsers.getInstance().getCurrentUserId();
        if (MRGSStringUtils.isEmpty(userId)) {
            MRGSLog.d(TAG + " trackUserProfile, failed: user id wasn't set with MRGSUsers");
            return;
        }
        profile.setUserId(userId);
        profile.setUpdateTime(MRGS.timeUnix());

        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                // Profiles skip EventEnrichment and go straight to the profile endpoint.
                recordEvent("event/custom/profile/", profile.toJson());
            } catch (JSONException e) {
                MRGSLog.error(TAG + " trackUserProfile(MRGSTrackerUserProfile) failed, cause: " + e);
            }
        });
    }

    /**
     * Sends profile.
     */
    public void trackProfile(MRGSTrackerProfile profile) {
        MRGSLog.d(TAG + " trackProfile: " + profile);

        // Unlike trackUserProfile, null is passed to Preconditions.checkNotNull instead of being
        // logged, and no user id is set.
        Preconditions.checkNotNull(profile, "profile cannot be null");
        profile.setUpdateTime(MRGS.timeUnix());

        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                recordEvent("event/custom/profile/", profile.toJson());
            } catch (JSONException e) {
                MRGSLog.error(TAG + " trackProfile(MRGSTrackerProfile) failed, cause: " + e);
            }
        });
    }

    public void trackAdRevenue(final String monetizationNetwork,
                               final String mediationNetwork,
                               final String currencyCode,
                               final double eventRevenue,
                               final Map<String, String> customParams) {
        // These checks repeat trackAdEvent's, so invalid input returns before the background task
        // is scheduled and before anything reaches the AppsFlyer dispatcher.
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }

        MRGSThreadUtil.invokeInBackground(() -> {
            // Revenue goes first to the AppsFlyer dispatcher, then to the tracker's own ad revenue
            // endpoint, both on the same background thread.
            MRGSAppsflyerMetricsDispatcher.dispatchAdRevenue(monetizationNetwork, mediationNetwork,
                     currencyCode, eventRevenue, customParams);
            trackAdEvent(AD_REVENUE_EVENT_NAME, monetizationNetwork, mediationNetwork,
                     currencyCode, eventRevenue, customParams);
        });
    }

    public void trackAdEvent(final String eventName,
                             final String monetizationNetwork,
                             final String mediationNetwork,
                             final String currencyCode,
                             final double eventRevenue,
                             final Map<String, String> customParams) {

        // trackAdEvent itself runs on the calling thread; only the recording step is deferred,
        // through EventEnrichment's callback.
        final String endpoint = getEndpoint(eventName, null);
        if (MRGSStringUtils.isEmpty(endpoint)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause no endpoint. Skipping.");
            return;
        }
        if (MRGSStringUtils.isEmpty(monetizationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: monetizationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(mediationNetwork)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: mediationNetwork cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(currencyCode)) {
            MRGSLog.d(TAG + " trackAdRevenue failed, cause: currencyCode cannot be null or empty.");
            return;
        }
        try {
            final JSONObject eventData = new JSONObject();
            eventData.put("monetizationNetwork", monetizationNetwork);
            eventData.put("mediationNetwork", mediationNetwork);
            eventData.put("eventRevenueCurrency", currencyCode);
            eventData.put("eventRevenue", eventRevenue);
            if (customParams != null && !customParams.isEmpty()) {
                // Copied so that removing the known keys leaves the caller's map untouched.
                Map<String, String> tempCustomParams = new HashMap<>(customParams);

                // putOpt skips null values, so known keys absent from customParams are not
                // written. Each known key is renamed, e.g. auction_id becomes auctionId.
                eventData.putOpt("auctionId", tempCustomParams.remove("auction_id"));
                //--------
                // Удаляем ключ adUnit и отсылаем его отдельно.
                eventData.putOpt("adUnit", tempCustomParams.remove("ad_unit"));
                eventData.putOpt("adType", tempCustomParams.remove("ad_type"));
                eventData.putOpt("adUnitName", tempCustomParams.remove("ad_unit_name"));
                //--------
                if (!tempCustomParams.isEmpty()) {
                    // Оставшиеся параметры отправляются строкой JSON.
                    final JSONObject customParamsBody = new JSONObject(tempCustomParams);
                    // Example: leftover {placement: main} is sent as the string
                    // {"placement":"main"}, not as a nested object.
                    eventData.put("customParams", customParamsBody.toString());
                }
            }
            EventEnrichment.enrich(eventData, data -> recordEvent(endpoint, data));

        } catch (JSONException e) {
            MRGSLog.error(TAG + " trackAdRevenue failed failed, cause: " + e);
        }
    }

    private void recordEvent(String endpoint, JSONObject data) {
        // Oversized or unmeasurable events are dropped before they enter any queue.
        if (!canSendEvent(data)) {
            return;
        }

        synchronized (this.events) {
            // Normalizing before keying makes endpoint variants that fixEndpoint maps to one path
            // share a single queue.
            endpoint = TrackerUtils.fixEndpoint(endpoint);

            List<JSONObject> events = this.events.get(endpoint);

            if (events == null) {
                events = new ArrayList<>();
                this.events.put(endpoint, events);
            }

            events.add(data);

            // This endpoint's list size can trigger a flush, which then sends the queues of all
            // endpoints, not just this one.
            flushIfNeed(events);
        }
    }

    private boolean canSendEvent(JSONObject event) {
        try {
            final long eventSize = TrackerUtils.getEventSize(event);
            if (eventSize > MAX_EVENTS_BODY_BYTES_SIZE) {
                MRGSLog.vp(TAG + " trackEvent, couldn't send event, case event size over 128kb");
                MRGSLog.vp(TAG + " trackEvent, didn't send event: " + event);
                return false;
            }
            return true;
        } catch (Throwable t) {
            MRGSLog.vp(TAG + " trackEvent, couldn't send event, cause: " + t);
            return false;
        }
    }

    public void flushIfNeed() {
        // Takes the events lock before the Tracker monitor, in the same order as recordEvent.
        synchronized (this.events) {
            // A null list leaves only the one-minute rule in flushIfNeed.
            this.flushIfNeed(null);
        }
    }

    private synchronized void flushIfNeed(List<JSONObject> events) {
        // && binds tighter than ||: a flush happens when this list holds 20 or more events, or
        // when at least 60 seconds have passed. Example: with lastSentTime 1000 and 5 queued
        // events, a time of 1059 does not flush; 1060 does.
        if (events != null && events.size() >= MAX_SIZE_TO_SENDING
                || MRGS.timeUnix() >= this.lastSentTime + MAX_TIME_TO_SENDING) {
            this.flush();
        }
    }

    public void flush() {
        MRGSLog.function();
        // Before the service is initialized nothing is sent and the timer is not reset, so events
        // keep accumulating.
        if (!MRGService.getInstance().isInitialized()) {
            return;
        }

        synchronized (this.events) {
            // The timer restarts even when nothing is queued.
            this.lastSentTime = MRGS.timeUnix();

            // True only if no endpoint was ever recorded, because lists are never removed; lists
            // emptied by earlier flushes are skipped in the loop instead.
            if (this.events.values().isEmpty()) {
                return;
            }

            for (Map.Entry<String, List<JSONObject>> entry : this.events.entrySet()) {
                final List<JSONObject> events = entry.getValue();
                if (events.isEmpty()) {
                    continue;
                }
                sendSafety(entry.getKey(), events);
                // The list is cleared rather than removed, so each endpoint keeps its list object
                // for later events.
                events.clear();
            }
        }
    }

    private void sendSafety(final String endpoint, final List<JSONObject> events) {
        // Splits the list by the body-size limit through TrackerUtils and issues one events
        // request per resulting part.
        List<List<JSONObject>> parts = TrackerUtils.separateEventsByBytes(events, MAX_EVENTS_BODY_BYTES_SIZE);
        for (List<JSONObject> part : parts) {
            TransferManager.serviceApi().events(endpoint, part);
        }
    }

    private String getEndpoint(String eventName, Map<String, Object> params) {
        // Known names resolve to fixed paths first, so for those names mrgs_endpoint is never
        // read.
        if (endpointsMap.containsKey(eventName)) {
            return endpointsMap.get(eventName);
        }

        if (eventName.equals(CUSTOM_EVENT_NAME) && params != null) {
            //Получаем endpoint из параметров
            final Object endpointObj = params.get(PARAM_ENDPOINT_NAME);
            // A missing or non-String mrgs_endpoint yields null, which trackEvent treats as no
            // endpoint and skips.
            return endpointObj instanceof String ? (String)endpointObj : null;
        } else {
            // Any other name, or mrgs_custom_endpoint with null params, uses the default endpoint.
            return DEFAULT_EVENT_ENDPOINT;
        }
    }
}
