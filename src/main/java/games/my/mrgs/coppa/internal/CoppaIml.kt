/*
 * Runs the COPPA age check. After setUp stores a non-empty app id, showCoppaFlowIfNeed either
 * reports the answer already saved in the "mrgscoppa" preferences or shows a dialog the user can't
 * cancel, then saves and reports the choice. Each path hands the callback either a result or an
 * error, never both. reset clears the saved answer through the application context, so the next
 * show asks again.
 */
package games.my.mrgs.coppa.internal

import android.app.Activity
import android.app.AlertDialog
import android.content.Context

import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.coppa.MRGSCOPPA
import games.my.mrgs.coppa.MRGSCOPPAShowResult
import games.my.mrgs.utils.optional.BiConsumer

private const val PREFS_NAME = "mrgscoppa"
private const val KEY_IS_CHILD = "is_child"

/**
 * Asks once whether the user is 13 or older and keeps the answer in preferences.
 */
class CoppaIml : MRGSCOPPA() {

    private var appId: String? = null

    override fun setUp(appId: String, appSecret: String) {
        this.appId = appId
    }

    override fun showCoppaFlowIfNeed(activity: Activity, callback: BiConsumer<MRGSCOPPAShowResult?, MRGSError?>) {
        // A null or empty app id counts as not set up. No dialog is shown and the error has code
        // -1.
        if (appId.isNullOrEmpty()) {
            callback.accept(null, MRGSError(-1, "COPPA is not set up"))
            return
        }
        val prefs = activity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        if (prefs.contains(KEY_IS_CHILD)) {
            callback.accept(MRGSCOPPAShowResult(prefs.getBoolean(KEY_IS_CHILD, true)), null)
            return
        }
        val answer = { isChild: Boolean ->
            MRGSLog.d("MRGSCOPPA age answered, child: $isChild")
            prefs.edit().putBoolean(KEY_IS_CHILD, isChild).apply()
            callback.accept(MRGSCOPPAShowResult(isChild), null)
        }
        AlertDialog.Builder(activity)
            .setMessage("Are you 13 years old or older?")
            .setCancelable(false)
            .setPositiveButton("Yes") { _, _ -> answer(false) }
            .setNegativeButton("No") { _, _ -> answer(true) }
            .show()
    }

    fun reset() {
        MRGService.getAppContext()?.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)?.edit()?.clear()?.apply()
    }
}
