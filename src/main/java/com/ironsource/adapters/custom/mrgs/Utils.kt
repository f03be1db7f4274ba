/*
 * Works out an ad-tracking status from the device advertising id and reads two stored privacy
 * strings. The status is computed inside MRGSThreadUtil.invokeInBackground and handed to the
 * caller's callback. The privacy strings come from the default shared preferences under the IAB
 * TCF and US Privacy keys.
 */
package com.ironsource.adapters.custom.mrgs

import android.content.Context
import android.preference.PreferenceManager
import games.my.mrgs.internal.identifier.IdClient
import games.my.mrgs.utils.MRGSThreadUtil

private const val KEY_IAB_TCF_TC_STRING = "IABTCF_TCString"
private const val KEY_IAB_US_PRIVACY_STRING = "IABUSPrivacy_String"

internal fun fetchTrackingStatus(context: Context, idClient: IdClient, callback: (String) -> Unit) {

    MRGSThreadUtil.invokeInBackground {
        try {
            val adIdInfo: IdClient.Info? = idClient.getInfo(context)
            if (adIdInfo == null) {
                callback(TrackingStatus.UNKNOWN.status)
                return@invokeInBackground
            }

            // An id counts as restricted when it is empty, is listed in IdClient.INVALID_IDS, or
            // has limit ad tracking turned on; a well-formed id with the limit flag set still
            // yields RESTRICTED.
            if (adIdInfo.id.isNullOrEmpty()
                || IdClient.INVALID_IDS.contains(adIdInfo.id)
                || adIdInfo.isLimitAdTrackingEnabled
            ) {
                // Invalid or limited id
                callback(TrackingStatus.RESTRICTED.status)
                return@invokeInBackground
            } else {
                // Just valid id
                callback(TrackingStatus.AUTHORIZED.status)
                return@invokeInBackground
            }

        } catch (exc: Exception) {
            callback(TrackingStatus.UNKNOWN.status)
        }
    }
}

/**
 * Returns an empty string when the key is absent; the elvis operator covers the nullable result of
 * getString.
 */
public fun getConsentString(context: Context): String{
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_IAB_TCF_TC_STRING, "") ?: ""
}

public fun getPrivacyString(context: Context): String{
    return PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_IAB_US_PRIVACY_STRING, "") ?: ""
}
