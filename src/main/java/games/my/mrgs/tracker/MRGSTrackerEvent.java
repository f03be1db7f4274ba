/*
 * Holds an endpoint and a copy of the given parameters; toJson turns only the parameters into a
 * JSON object, without the endpoint.
 */
package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event for an endpoint of the tracker, with its parameters.
 */
public class MRGSTrackerEvent {
    public final String endpoint;
    private final Map<String, Object> params;

    public MRGSTrackerEvent(String endpoint, Map<String, Object> params) {
        this.endpoint = endpoint;
        // The copy keeps later changes to the caller's map out of the event; a null map gives an
        // empty one.
        this.params = params != null ? new HashMap<>(params) : new HashMap<>();
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(params);
    }

    @Override
    public String toString() {
        return "MRGSTrackerEvent{endpoint=" + endpoint + ", params=" + params + "}";
    }
}
