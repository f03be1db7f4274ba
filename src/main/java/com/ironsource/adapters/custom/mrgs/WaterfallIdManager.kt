package com.ironsource.adapters.custom.mrgs

import java.util.UUID

/**
 * One waterfall id shared by the loads of a waterfall; reset when an ad unit is released, so the
 * next load starts a new waterfall.
 */
@Deprecated("Only the campaign check reads the waterfall id.")
internal class WaterfallIdManager {
    private var waterfallId: String? = null

    /**
     * Synchronized, so two loads racing on an empty id share one UUID instead of each creating its
     * own.
     */
    @Synchronized
    fun getOrCreate(): String? {
        if (waterfallId == null) {
            waterfallId = UUID.randomUUID().toString()
        }
        return waterfallId
    }

    @Synchronized
    fun reset() {
        waterfallId = null
    }
}
