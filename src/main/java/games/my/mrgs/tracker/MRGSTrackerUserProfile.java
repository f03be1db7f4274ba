package games.my.mrgs.tracker;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Profile of the current user; the tracker fills in the user id.
 */
public class MRGSTrackerUserProfile extends MRGSTrackerProfile {
    private String userId;

    public MRGSTrackerUserProfile(Map<String, Object> fields) {
        super(fields);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        // JSONObject.put drops the key for a null userId; it replaces any "userId" field.
        return super.toJson().put("userId", userId);
    }
}
