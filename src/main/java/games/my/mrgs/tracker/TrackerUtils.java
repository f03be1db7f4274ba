/*
 * Helpers for tracker requests: fixEndpoint normalizes endpoint paths, and separateEventsByBytes
 * batches events by the UTF-8 size of their JSON text, measured with getEventSize.
 */
package games.my.mrgs.tracker;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

final class TrackerUtils {

    private TrackerUtils() {
    }

    /**
     * "/event/custom" and "event/custom/" both become "event/custom/".
     */
    static String fixEndpoint(String endpoint) {
        String fixed = endpoint.trim();
        while (fixed.startsWith("/")) {
            fixed = fixed.substring(1);
        }
        return fixed.endsWith("/") ? fixed : fixed + "/";
    }

    static long getEventSize(JSONObject event) {
        return event.toString().getBytes(StandardCharsets.UTF_8).length;
    }

    /**
     * Splits events, in order, into lists whose JSON array text stays within maxBytes.
     */
    static List<List<JSONObject>> separateEventsByBytes(List<JSONObject> events, int maxBytes) {
        List<List<JSONObject>> parts = new ArrayList<>();
        List<JSONObject> part = new ArrayList<>();
        // Counts 2 bytes for the brackets, and each event adds its size plus 1 for a comma.
        long partBytes = 2;
        for (JSONObject event : events) {
            long eventBytes = getEventSize(event) + 1;
            // Example with maxBytes 100 and 60-byte events: the first event brings the total to
            // 63, the second would reach 124, so it starts a new part. An event larger than
            // maxBytes still goes into a part on its own.
            if (!part.isEmpty() && partBytes + eventBytes > maxBytes) {
                parts.add(part);
                part = new ArrayList<>();
                partBytes = 2;
            }
            part.add(event);
            partBytes += eventBytes;
        }
        if (!part.isEmpty()) {
            parts.add(part);
        }
        return parts;
    }
}
