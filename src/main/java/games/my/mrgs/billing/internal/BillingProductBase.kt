/*
 * Base for billing products: it fixes every introductory-price field to an empty string and bases
 * equality on the sku, so subclasses cannot override either behaviour.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingProduct

internal abstract class BillingProductBase : MRGSBillingProduct {

    /**
     * Always empty; the final modifier stops subclasses from supplying a value.
     */
    final override fun getIntroductoryPeriod(): String {
        return ""
    }

    final override fun getIntroductoryPrice(): String {
        return ""
    }

    final override fun getIntroductoryPriceCycles(): String {
        return ""
    }

    final override fun getIntroductoryPriceMicros(): String {
        return ""
    }

    /**
     * Equal only when the runtime class is the same and the skus match, so products of different
     * subclasses never compare equal.
     */
    final override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false
        other as BillingProduct
        return sku == other.sku
    }

    /**
     * Uses only sku, which keeps it consistent with equals.
     */
    final override fun hashCode(): Int {
        return sku.hashCode()
    }
}
