/*
 * Keeps impression links and their failed-attempt counts in a preferences file, as one JSON array
 * string, so that pending pings can be read back on a later run. Each write replaces the whole
 * stored array.
 */
package games.my.mrgs.advertising.internal

import android.content.Context
import games.my.mrgs.utils.MRGSSharedPreferences
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.atomic.AtomicInteger

/**
 * Keeps the unsent impression links (with their failed attempts) between runs.
 */
internal class AdTrackingLinkStorage {

    fun read(context: Context): Collection<AdTrackingLink> {
        // When nothing is stored yet, this gives an empty collection. A malformed stored string
        // makes JSONArray throw, and read does not catch that.
        val stored = MRGSSharedPreferences.newInstance(context, PREFS).getString(KEY, null) ?: return emptyList()
        val array = JSONArray(stored)
        return (0 until array.length()).map {
            val item = array.getJSONObject(it)
            // A missing "attempts" field reads as 0, so that entry starts its count afresh.
            AdTrackingLink(item.getString("link"), AtomicInteger(item.optInt("attempts")))
        }
    }

    fun write(context: Context, links: List<AdTrackingLink>) {
        val array = JSONArray()
        links.forEach { array.put(JSONObject().put("link", it.link).put("attempts", it.attempts.get())) }
        MRGSSharedPreferences.newInstance(context, PREFS).edit().putString(KEY, array.toString()).apply()
    }

    private companion object {
        const val PREFS = "MRGSAdvertisingLinks"
        const val KEY = "links"
    }
}
