package games.my.mrgs.gdpr.internal

import android.content.Context

import games.my.mrgs.gdpr.MRGSGDPRAgreement
import games.my.mrgs.gdpr.MRGSGDPRLocalization
import games.my.mrgs.gdpr.MRGSGDPRShowParams
import games.my.mrgs.gdpr.MRGSGDPRShowReason

import java.util.Locale

private const val DEFAULT_INITIAL_FILE = "mrgsgdpr_initial"
private const val DEFAULT_UPDATE_FILE = "mrgsgdpr_update"
private const val ADVERTISING_SUFFIX = "_ads"

/**
 * The asset file for [reason]: the file set in [params] for that reason, else the bundled default,
 * whose "_ads" variant also asks for advertising consent when the params ask for it and the user
 * has not given it yet. Null for NONE.
 */
internal fun findSuitableXmlFile(
    params: MRGSGDPRShowParams,
    reason: MRGSGDPRShowReason,
    agreement: MRGSGDPRAgreement?,
    isAdvertisingAccepted: Boolean
): String? {
    val (file, default) = when (reason) {
        MRGSGDPRShowReason.INITIAL -> params.initialAgreementFile to DEFAULT_INITIAL_FILE
        MRGSGDPRShowReason.VERSION_UPDATE -> params.updateAgreementFile to DEFAULT_UPDATE_FILE
        MRGSGDPRShowReason.PUBLISHER_UPDATE -> params.publisherUpdateFile to DEFAULT_UPDATE_FILE
        MRGSGDPRShowReason.NONE -> return null
    }
    // A custom file is returned exactly as given, with no advertising suffix or extension added.
    if (!file.isNullOrEmpty()) {
        return file
    }
    val askAdvertising = params.isWithAdvertising && !isAdvertisingAccepted
    // Example: INITIAL, with advertising asked and not yet accepted, gives
    // "mrgsgdpr_initial_ads.html"; otherwise it gives "mrgsgdpr_initial.html".
    return default + (if (askAdvertising) ADVERTISING_SUFFIX else "") + ".html"
}

/**
 * The localization of the device language, else English, else the first one.
 */
internal fun finSuitableLocalization(localizations: List<MRGSGDPRLocalization>): MRGSGDPRLocalization? {
    // The language is compared as the exact code from Locale. The result is null only for an empty
    // list.
    return localizations.firstOrNull { it.language == Locale.getDefault().language }
        ?: localizations.firstOrNull { it.language == "en" }
        ?: localizations.firstOrNull()
}

/**
 * Throws when the asset [fileName] can't be opened.
 */
internal fun checkAssets(context: Context, fileName: String) {
    // The asset is opened only to probe that it exists. The IOException from a missing file
    // reaches the caller.
    context.assets.open(fileName).close()
}
