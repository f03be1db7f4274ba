package com.ironsource.adapters.custom.mrgs

/**
 * Whether the user allows ad tracking, as sent in the campaign check ("attConsent").
 */
internal enum class TrackingStatus(val status: String) {
    /**
     * The text in status is what gets sent, not the ordinal; AUTHORIZED sends "3".
     */
    UNKNOWN("0"),
    RESTRICTED("1"),
    AUTHORIZED("3")
}
