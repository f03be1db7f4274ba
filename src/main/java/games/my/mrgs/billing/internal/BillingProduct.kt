/*
 * Wraps a Play Billing ProductDetails so the billing code can read its id, type, title,
 * description and pricing through BillingProductBase. Price, currency and micros all pick their
 * source the same way. A one-time purchase offer is used first. Otherwise the first pricing phase
 * of the base subscription offer from findBaseOffer is used. With neither, the value is an empty
 * string. The base offer is cached in subscriptionOffer once found, so later price, currency,
 * micros and offerToken reads reuse it.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.ProductDetails

internal class BillingProduct(
    val originalProduct: ProductDetails,
    private val productType: String
) : BillingProductBase() {

    /**
     * Stays null until findBaseOffer finds an offer without an id; a product with no such offer is
     * scanned again on every call.
     */
    private var subscriptionOffer: ProductDetails.SubscriptionOfferDetails? = null

    override fun getSku(): String
        = originalProduct.productId

    override fun getPrice(): String
        {
            var productPrice = ""
            // A one-time product carries oneTimePurchaseOfferDetails; for a subscription it is
            // null, so the base subscription offer is used instead.
            val oneTimeOffer = originalProduct.oneTimePurchaseOfferDetails
            if (oneTimeOffer != null) {
                productPrice = oneTimeOffer.formattedPrice
            } else {
                val offerDetails = findBaseOffer()
                if (offerDetails != null) {
                    // Only the first pricing phase of the base offer is read for the price.
                    val price = offerDetails.pricingPhases.pricingPhaseList[0].formattedPrice
                    if (price != null) productPrice = price
                }
            }
            return productPrice
        }

    override fun getCurrency(): String
        {
            var productCurrency = ""
            val oneTimeOffer = originalProduct.oneTimePurchaseOfferDetails
            if (oneTimeOffer != null) {
                productCurrency = oneTimeOffer.priceCurrencyCode
            } else {
                val offerDetails = findBaseOffer()
                if (offerDetails != null) {
                    val currencyCode =
                        offerDetails.pricingPhases.pricingPhaseList[0].priceCurrencyCode
                    if (currencyCode != null) productCurrency = currencyCode
                }
            }
            return productCurrency
        }

    override fun getPriceMicros(): String
        {
            var productPriceMicros = ""
            val oneTimeOffer = originalProduct.oneTimePurchaseOfferDetails
            if (oneTimeOffer != null) {
                // Micros are the price times one million as a whole number, so a price of 0.99
                // gives "990000".
                productPriceMicros = oneTimeOffer.priceAmountMicros.toString()
            } else {
                val offerDetails = findBaseOffer()
                if (offerDetails != null) {
                    val priceAmountMicros =
                        offerDetails.pricingPhases.pricingPhaseList[0].priceAmountMicros.toString()
                    if (priceAmountMicros != null) productPriceMicros = priceAmountMicros
                }
            }
            return productPriceMicros
        }

    override fun getOriginalPrice(): String
        = getPrice()

    override fun getOriginalPriceMicros(): String
        = getPriceMicros()

    override fun getType(): String
        = productType

    override fun getTitle(): String
        = originalProduct.title

    override fun getDescription(): String
        = originalProduct.description

    /**
     * The one-time offer's token, else the base subscription offer's; empty when the product has
     * neither.
     */
    val offerToken: String
        get() {
            val oneTimePurchaseOfferDetails = originalProduct.oneTimePurchaseOfferDetails
            if (oneTimePurchaseOfferDetails != null) {
                return oneTimePurchaseOfferDetails.zzb()
            }
            val offerDetails = findBaseOffer()
            return offerDetails?.offerToken ?: ""
        }

    // The base offer is the first subscription offer without an offer id; it is cached once found.
    private fun findBaseOffer(): ProductDetails.SubscriptionOfferDetails? {
        if (subscriptionOffer != null) {
            return subscriptionOffer
        }
        val offerDetailsList = originalProduct.subscriptionOfferDetails
        if (offerDetailsList != null && !offerDetailsList.isEmpty()) {
            for (offerDetails in offerDetailsList) {
                if (offerDetails.offerId == null) {
                    subscriptionOffer = offerDetails
                    break
                }
            }
        }
        return subscriptionOffer
    }

    override fun toString(): String = "MRGSBillingProduct(originalProduct=$originalProduct, productType=$productType)"
}
