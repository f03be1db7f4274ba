/*
 * Keeps a copy of the profile fields and a settable update time. toJson writes the fields plus
 * "updateTime", which replaces any field of that name.
 */
package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile fields sent to the profile endpoint, stamped with the update time.
 */
public class MRGSTrackerProfile {
    private final Map<String, Object> fields;
    /**
     * Stays 0 until setUpdateTime is called, and toJson then writes that 0.
     */
    private long updateTime;

    public MRGSTrackerProfile(Map<String, Object> fields) {
        this.fields = fields != null ? new HashMap<>(fields) : new HashMap<>();
    }

    public void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(fields).put("updateTime", updateTime);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + fields;
    }
}
