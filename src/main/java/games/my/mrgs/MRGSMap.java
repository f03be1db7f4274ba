package games.my.mrgs;

import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSJson;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The SDK's dictionary: request parts, parsed server replies, stored records.
 */
public class MRGSMap extends HashMap<Object, Object> implements Serializable {
    /**
     * Only matters for Java serialization; keys and values must themselves be serializable for
     * writing the map to succeed.
     */
    private static final long serialVersionUID = 1L;

    public MRGSMap() {
        super();
    }

    public MRGSMap(Object key, Object value) {
        super();
        put(key, value);
    }

    public MRGSMap(Map<?, ?> source) {
        super(source);
    }

    /**
     * The value for key, or defaultValue when there is none.
     */
    public Object get(Object key, Object defaultValue) {
        // A key stored with a null value and an absent key both give defaultValue, since
        // HashMap.get returns null for either.
        final Object value = get(key);
        return value != null ? value : defaultValue;
    }

    public Object valueForKey(Object key) {
        return get(key);
    }

    public Object objectForKey(Object key) {
        return get(key);
    }

    /**
     * Returns this so puts chain, as in new MRGSMap("action", "addMetric").addObject("metricId",
     * 1).
     */
    public MRGSMap addObject(Object key, Object value) {
        put(key, value);
        return this;
    }

    public void setObject(Object key, Object value) {
        put(key, value);
    }

    /**
     * Walks nested maps: getFromPath("GET", "action") is get("GET").get("action"). Null when a
     * step is missing or is not a map.
     */
    @Nullable
    public Object getFromPath(Object... path) {
        Object current = this;
        for (Object key : path) {
            // A missing or non-map step ends the walk with null rather than a ClassCastException;
            // an empty path returns this map.
            if (!(current instanceof Map)) {
                return null;
            }
            current = ((Map<?, ?>) current).get(key);
        }
        return current;
    }

    public String asJsonString() {
        return MRGSJson.stringWithMap(this);
    }
}
