/*
 * Fills the PlaceholderProduct fields once, at construction, from a GAA ProductDetail; only
 * productType still reads the detail. Price micros start equal to the original micros, and an
 * explicitly requested type wins over the one derived from the store's type.
 */
package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.billing.PlaceholderProduct

internal class GaaProduct(
    private val productDetail: ProductDetail,
    requestedType: String? = null
) : PlaceholderProduct() {

    init {
        sku = productDetail.productId
        title = productDetail.title
        price = PriceFormatter.formatLocalizedPrice(productDetail)
        originalPriceMicros = productDetail.priceAmountMicros
        priceMicros = originalPriceMicros
        currency = productDetail.priceCurrencyCode
        type = requestedType ?: toBillingType(productDetail.type)
        originalJson = productDetail.originalJson
    }

    val productType: String
        get() = productDetail.type

    companion object {

        /**
         * Used when the type was not requested: only "subscription" maps to "subs", the others to "cons".
         */
        private fun toBillingType(type: String): String {
            return if ("subscription" == type) "subs" else "cons"
        }
    }
}
