/*
 * Stores the CCPA "do not sell" preference and the under-CCPA flag in the private preferences file
 * "mrgsccpa", and fills that flag from the project's compliance answer on a background thread.
 * Every getter reads preferences afresh, so until a fetch succeeds isUnderCCPA reports false and
 * the preference reads 0. fetchCountyIfNeeded sends a request only while no fetch is running or
 * has succeeded. A failed fetch clears its flag so a later call tries again, and reset clears both
 * the flag and every stored value.
 */
package games.my.mrgs.ccpa.internal

import android.app.Activity
import android.content.Context
import android.content.SharedPreferences

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.ccpa.MRGSCCPA
import games.my.mrgs.internal.MRGServiceImpl
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.RestClient
import games.my.mrgs.utils.MRGSThreadUtil

import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

import org.json.JSONObject

private const val PREFS_NAME = "mrgsccpa"
private const val KEY_PREFERENCE = "preference"
private const val KEY_UNDER_CCPA = "under_ccpa"

/**
 * Keeps the CCPA preference and learns once per run, from the project's compliance answer, whether
 * the user is under CCPA.
 */
class MRGSCCPAImpl(private val context: Context) : MRGSCCPA() {

    /**
     * Set when a fetch starts. It stays set after a success and is cleared on failure or reset, so
     * repeat or concurrent calls send no second request.
     */
    private val isFetched = AtomicBoolean(false)

    private fun prefs(): SharedPreferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    override fun getCcpaUserPreference(): Int = prefs().getInt(KEY_PREFERENCE, 0)

    override fun setCcpaUserPreference(preference: Int) {
        prefs().edit().putInt(KEY_PREFERENCE, preference).apply()
    }

    override fun isUnderCCPA(): Boolean = prefs().getBoolean(KEY_UNDER_CCPA, false)

    fun fetchCountyIfNeeded(activity: Activity, projectId: String) {
        if (!isFetched.compareAndSet(false, true)) {
            return
        }
        // The result is only written to preferences; callers see it through isUnderCCPA on a later
        // read.
        MRGSThreadUtil.invokeInBackground {
            try {
                val client = RestClient.Builder()
                    .connectTimeout(5, TimeUnit.SECONDS)
                    .readTimeout(5, TimeUnit.SECONDS)
                    .build()
                val request = HttpRequest.Builder()
                    .url((MRGService.getInstance() as MRGServiceImpl).host.complianceInfo(projectId))
                    .get()
                    .build()
                val response = client.newCall(request).execute()
                val body = response.body()
                // A non-success code or an empty body throws IllegalStateException, which the
                // catch below handles like any other failure.
                check(response.isSuccessful && !body.isNullOrEmpty()) { "no answer: ${response.code()}" }
                // A missing "isUnderCCPA" inside "response" counts as false, while a missing
                // "response" object throws JSONException and the fetch fails.
                val underCCPA = JSONObject(body!!).getJSONObject("response").optBoolean("isUnderCCPA", false)
                prefs().edit().putBoolean(KEY_UNDER_CCPA, underCCPA).apply()
            } catch (e: Exception) {
                isFetched.set(false)
                MRGSLog.d("MRGSCCPA couldn't fetch the country, cause: $e")
            }
        }
    }

    fun reset(context: Context) {
        isFetched.set(false)
        prefs().edit().clear().apply()
    }
}
