/*
 * Converts between JSON text and MRGSMap/MRGSList trees in both directions. Parsing goes from
 * mapWithString or listWithString to toMap or toList, which walk the org.json tree and send every
 * value through fromJson, recursing into nested objects and arrays. Writing goes from
 * stringWithMap or stringWithList to toJson, which rebuilds JSONObject/JSONArray recursively and
 * turns Java nulls into JSONObject.NULL. The parse entry points return null both for null input
 * and for text of the wrong kind, logging the parse error at debug level.
 */
package games.my.mrgs.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * JSON text to and from {@link MRGSMap}/{@link MRGSList}; nested objects and arrays become
 * MRGSMap and MRGSList, numbers stay as org.json reads them.
 */
public final class MRGSJson {
    private MRGSJson() {
    }

    @Nullable
    public static MRGSMap mapWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            // Text that parses but is an array, such as "[1,2]", throws here too and so also
            // yields null.
            return toMap(new JSONObject(json));
        } catch (JSONException e) {
            MRGSLog.d("MRGSJson#mapWithString: not a JSON object: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static MRGSList listWithString(@Nullable String json) {
        if (json == null) {
            return null;
        }
        try {
            return toList(new JSONArray(json));
        } catch (JSONException e) {
            MRGSLog.d("MRGSJson#listWithString: not a JSON array: " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static String stringWithMap(@Nullable Map<?, ?> map) {
        return map == null ? null : toJson(map).toString();
    }

    @Nullable
    public static String stringWithList(@Nullable List<?> list) {
        return list == null ? null : toJson(list).toString();
    }

    /**
     * The string value for key; an empty string when it is missing or null.
     */
    @NonNull
    public static String optString(@Nullable JSONObject json, @NonNull String key) {
        if (json == null || json.isNull(key)) {
            return "";
        }
        // A non-string value comes back in its string form, so a stored 5 is returned as "5".
        return json.optString(key, "");
    }

    public static MRGSMap toMap(JSONObject object) throws JSONException {
        final MRGSMap map = new MRGSMap();
        final Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            // Keys are copied in the order the JSONObject's iterator yields them, and a JSON null
            // arrives as a null entry.
            map.put(key, fromJson(object.get(key)));
        }
        return map;
    }

    public static MRGSList toList(JSONArray array) throws JSONException {
        final MRGSList list = new MRGSList();
        for (int i = 0; i < array.length(); i++) {
            list.add(fromJson(array.get(i)));
        }
        return list;
    }

    private static Object fromJson(Object value) throws JSONException {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return toList((JSONArray) value);
        }
        // JSONObject.NULL is compared by identity because org.json uses that one sentinel object
        // for JSON null.
        if (value == JSONObject.NULL) {
            return null;
        }
        return value;
    }

    /**
     * Maps and lists become JSONObject/JSONArray; other values are kept.
     */
    public static Object toJson(Object value) {
        if (value instanceof Map) {
            final JSONObject object = new JSONObject();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                try {
                    // Keys go through String.valueOf, so an Integer key 1 is written as "1" and a
                    // null key as "null". Null values are kept as JSON null rather than dropped.
                    object.put(String.valueOf(entry.getKey()), entry.getValue() == null ? JSONObject.NULL : toJson(entry.getValue()));
                } catch (JSONException e) {
                    // An entry that put refuses is logged and skipped, and the remaining entries
                    // are still written.
                    MRGSLog.error("MRGSJson: couldn't write " + entry.getKey(), e);
                }
            }
            return object;
        }
        if (value instanceof List) {
            final JSONArray array = new JSONArray();
            for (Object item : (List<?>) value) {
                // Elements keep their list order, and a null element stays in place as JSON null.
                array.put(item == null ? JSONObject.NULL : toJson(item));
            }
            return array;
        }
        return value;
    }
}
