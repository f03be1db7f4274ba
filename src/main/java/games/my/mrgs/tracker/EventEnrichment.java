/*
 * Adds device, session, user, app and SDK identifiers and the current time to an event's JSON,
 * then hands that same object to a callback. Everything runs inside the callback of the device id
 * lookup, so resultHandler may run after enrich returns. If a JSONException is thrown, the error
 * is logged and resultHandler is never called, so the event is lost. The caller's object is
 * changed in place rather than copied.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSApplicationImpl;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.mygames.MyGamesUtils;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

final class EventEnrichment {
    /**
     * Keys written into each enriched event; a caller-supplied value under one of these names is
     * overwritten.
     */
    private static final String KEY_DEVICE_ID = "deviceId";
    private static final String KEY_SESSION_ID = "sessionId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_MY_GAMES_USER_ID = "mygamesUserId";
    private static final String KEY_IDFA = "idfa";
    private static final String KEY_IDFV = "idfv";
    private static final String KEY_COUNTRY = "country";
    private static final String KEY_LANGUAGE = "language";
    private static final String KEY_APP_VERSION = "appVersion";
    private static final String KEY_APP_BUILD = "appBuild";
    private static final String KEY_EVENT_TIME = "eventTime";
    private static final String KEY_SYSTEM_VERSION = "systemVersion";
    private static final String KEY_MRGS_SDK_VERSION = "mrgsSDKVersion";

    public static void enrich(final JSONObject data, final Consumer<JSONObject> resultHandler) {
        MRGSDevice.getInstance().getOpenUDID(openUDID -> {
            try {
                // In org.json, put with a null value removes the key, so any identifier that is
                // null at this point is left out of the event rather than sent as null.
                data.put(KEY_DEVICE_ID, openUDID);
                data.put(KEY_SESSION_ID, ((MRGSApplicationImpl)(MRGSApplication.getInstance())).getSessionId());
                data.put(KEY_USER_ID, MRGSUsers.getInstance().getCurrentUserId());
                data.put(KEY_MY_GAMES_USER_ID, MyGamesUtils.retrieveUserId());
                data.put(KEY_IDFA, DeviceUtils.getAdvertisingId());
                data.put(KEY_IDFV, DeviceUtils.getVendorId());
                data.put(KEY_COUNTRY, MRGSDevice.getInstance().getCountry());
                data.put(KEY_LANGUAGE, MRGSDevice.getInstance().getLanguage());
                data.put(KEY_APP_VERSION, MRGSApplication.getInstance().getApplicationVersion());
                data.put(KEY_APP_BUILD, MRGSApplication.getInstance().getApplicationBuild());
                // Taken when enrichment runs, not when the event was created.
                data.put(KEY_EVENT_TIME, MRGS.timeUnix());
                data.put(KEY_SYSTEM_VERSION, MRGSDevice.getInstance().getSystemVersion());
                data.put(KEY_MRGS_SDK_VERSION, "6.12.0:11392");
                final MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
                final String appsflyerId = service.getAppsFlyerId();
                // Unlike the fixed keys above, appsflyerId is added only when it is non-empty.
                if (MRGSStringUtils.isNotEmpty(appsflyerId)) {
                    data.put("appsflyerId", appsflyerId);
                }
                resultHandler.accept(data);
            }
            catch (JSONException e) {
                // resultHandler is skipped here, so the caller never learns that the event was
                // dropped.
                MRGSLog.error("MRGSTracker#enrich event failed, cause: " + e);
            }
        });
    }
}
