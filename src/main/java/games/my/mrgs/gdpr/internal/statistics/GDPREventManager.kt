/*
 * Each agreement event goes straight to the tracker once the SDK reports itself initialised.
 * Otherwise it is appended to a JSON array held as one string in private shared preferences.
 * resendUnsentEvents later drains that array through the same tracking path. send and
 * resendUnsentEvents are synchronized on the instance, so on one instance the read, change and
 * write of the stored array never interleave.
 */
package games.my.mrgs.gdpr.internal.statistics

import android.content.Context

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.tracker.MRGSTracker

import org.json.JSONArray
import org.json.JSONObject

private const val PREFS_NAME = "mrgsgdpr_events"
private const val KEY_UNSENT = "unsent"
private const val EVENT_OPEN = "mrgs_agreement_opened"
private const val EVENT_ACCEPT = "mrgs_agreement_accepted"

/**
 * Sends agreement events through the tracker. While the SDK is not started yet (the agreement is
 * often shown before it), events are kept in preferences and sent by [resendUnsentEvents].
 */
class GDPREventManager : EventManager {

    fun sendOpenAgreementEvent(projectId: String, version: Int) {
        send(EVENT_OPEN, mapOf("projectId" to projectId, "version" to version))
    }

    override fun sendAcceptAgreementEvent(projectId: String, version: Int, country: String?, withAdvertising: Boolean) {
        send(EVENT_ACCEPT, mapOf(
            "projectId" to projectId,
            "version" to version,
            "agreementCountry" to country.orEmpty(),
            "advertising" to if (withAdvertising) 1 else 0
        ))
    }

    @Synchronized
    fun resendUnsentEvents() {
        // Before the SDK is initialised nothing is read, so stored events stay in place for a
        // later call.
        if (!MRGService.getInstance().isInitialized) {
            return
        }
        val prefs = prefs() ?: return
        val unsent = JSONArray(prefs.getString(KEY_UNSENT, "[]"))
        // The key is cleared before the loop runs, so the events read here are not read again by a
        // later call.
        prefs.edit().remove(KEY_UNSENT).apply()
        for (i in 0 until unsent.length()) {
            val event = unsent.getJSONObject(i)
            val params = event.getJSONObject("params")
            val map = mutableMapOf<String, Any>()
            // Copies each stored param back into a plain map, because track takes a Map rather
            // than a JSONObject.
            params.keys().forEach { map[it] = params.get(it) }
            track(event.getString("name"), map)
        }
    }

    @Synchronized
    private fun send(name: String, params: Map<String, Any>) {
        if (MRGService.getInstance().isInitialized) {
            track(name, params)
            return
        }
        // Without an application context there is nowhere to keep the event, so it is dropped.
        val prefs = prefs() ?: return
        val unsent = JSONArray(prefs.getString(KEY_UNSENT, "[]"))
        // Each stored entry has the shape {"name": ..., "params": {...}}, which is the shape
        // resendUnsentEvents reads back.
        unsent.put(JSONObject().put("name", name).put("params", JSONObject(params)))
        prefs.edit().putString(KEY_UNSENT, unsent.toString()).apply()
        MRGSLog.d("MRGSGDPR event $name kept until the SDK starts")
    }

    private fun track(name: String, params: Map<String, Any>) {
        MRGSLog.d("MRGSGDPR send event $name: $params")
        // The tracker gets its own mutable copy of the params.
        MRGSTracker.trackEvent(name, params.toMutableMap())
    }

    private fun prefs() = MRGService.getAppContext()?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
}
