/*
 * Serves one shared instance, created lazily with double-checked locking. updateConfig queues a
 * "config" request that carries the mobile tracking flag. The transfer manager then calls
 * uploadFinished or uploadFailed. A good answer replaces latestConfig, is saved under the
 * user-defaults key and is passed to every listener. getLatestConfig tries the saved copy once
 * while no config has arrived.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the server for the config through the transfer manager ("config" action) and, on the
 * answer, keeps it (also in the user defaults, for the next run) and tells the listeners.
 */
public final class RemoteConfigImpl extends MRGSRemoteConfig implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private static final String ACTION = "config";
    private static final String SAVED_CONFIG_KEY = "MRGSRemoteConfig";

    /**
     * volatile so the double-checked lookup in sharedInstance sees a fully built instance.
     */
    private static volatile RemoteConfigImpl instance;

    /**
     * Copy-on-write lets uploadFinished iterate while listeners are added from other threads;
     * addOnUpdateConfigListener skips null and duplicates.
     */
    private final List<OnUpdateConfigListener> listeners = new CopyOnWriteArrayList<>();
    private volatile MRGSConfig latestConfig;
    private volatile boolean savedConfigRead;
    private volatile boolean mobTrackingEnabled;

    static RemoteConfigImpl sharedInstance() {
        if (instance == null) {
            synchronized (RemoteConfigImpl.class) {
                if (instance == null) {
                    instance = new RemoteConfigImpl();
                }
            }
        }
        return instance;
    }

    private RemoteConfigImpl() {
    }

    @Nullable
    @Override
    public MRGSConfig getLatestConfig() {
        // The flag is set before reading, so a missing or unreadable saved copy isn't read again
        // on each call.
        if (latestConfig == null && !savedConfigRead) {
            savedConfigRead = true;
            String saved = MRGS.getUserDefaults(SAVED_CONFIG_KEY, "");
            if (MRGSStringUtils.isNotEmpty(saved)) {
                try {
                    latestConfig = new MRGSConfig(new JSONObject(saved));
                } catch (JSONException e) {
                    MRGSLog.error("MRGSRemoteConfig couldn't read saved config, cause: " + e);
                }
            }
        }
        return latestConfig;
    }

    public void setMobTrackingEnabled(boolean enabled) {
        this.mobTrackingEnabled = enabled;
    }

    public void addOnUpdateConfigListener(OnUpdateConfigListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void updateConfig() {
        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", ACTION));
        // Sent as 1 or 0 from the value set before this call; false until setMobTrackingEnabled is
        // called.
        request.put("POST", new MRGSMap("mobTrackingEnabled", mobTrackingEnabled ? 1 : 0));
        request.put("SENDING_PARAMS", new MRGSMap("SEND_NOW", true));
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Override
    public void uploadFinished(String response, MRGSMap params) {
        JSONObject json;
        try {
            // The config sits under "response"; a body that isn't JSON is logged and ignored, and
            // JSON without that object is handled below.
            json = new JSONObject(response).optJSONObject("response");
        } catch (JSONException e) {
            MRGSLog.error("MRGSRemoteConfig invalid answer: " + response);
            return;
        }
        if (json == null) {
            MRGSLog.error("MRGSRemoteConfig answer has no config: " + response);
            return;
        }
        // Stored before listeners run, so a listener calling getLatestConfig gets this config; the
        // saved string is what getLatestConfig parses on a later run.
        MRGSConfig config = new MRGSConfig(json);
        latestConfig = config;
        MRGS.setUserDefaults(SAVED_CONFIG_KEY, config.toJsonString());
        MRGSLog.d("MRGSRemoteConfig updated: " + config);
        for (OnUpdateConfigListener listener : listeners) {
            listener.onConfigUpdated(config);
        }
    }

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
        // A failed update leaves the current and saved config unchanged.
        MRGSLog.d("MRGSRemoteConfig update failed, cause: " + error);
    }
}
