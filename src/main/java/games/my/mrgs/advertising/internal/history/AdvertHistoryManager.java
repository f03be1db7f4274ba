package games.my.mrgs.advertising.internal.history;

import android.content.SharedPreferences;

import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSSharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts how often each campaign was shown on this device; the count goes with every campaign
 * check as the watch history.
 */
public final class AdvertHistoryManager {
    private static final AdvertHistoryManager INSTANCE = new AdvertHistoryManager();

    public static AdvertHistoryManager getInstance() {
        return INSTANCE;
    }

    /**
     * Campaign id to number of shows.
     */
    public synchronized Map<String, Integer> getShowedAdverts() {
        // Returns a new map on each call; changing it does not touch the store.
        final Map<String, Integer> adverts = new HashMap<>();
        // Non-Integer values in the store are skipped, so the map holds only counts.
        for (Map.Entry<String, ?> entry : storage().getAll().entrySet()) {
            if (entry.getValue() instanceof Integer) {
                adverts.put(entry.getKey(), (Integer) entry.getValue());
            }
        }
        return adverts;
    }

    public synchronized void addShowedAdvert(String campaignId) {
        final SharedPreferences storage = storage();
        // Reading and writing happen in one synchronized call, so two shows cannot both read the
        // same count. A first show stores 1.
        storage.edit().putInt(campaignId, storage.getInt(campaignId, 0) + 1).apply();
    }

    /**
     * A new handle is requested on every call; nothing is cached in this class.
     */
    private static SharedPreferences storage() {
        return MRGSSharedPreferences.newInstance(MRGService.getAppContext(), "MRGSAdvertisingHistory");
    }
}
