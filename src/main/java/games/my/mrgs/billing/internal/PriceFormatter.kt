package games.my.mrgs.billing.internal

import com.gaa.sdk.iap.ProductDetail
import games.my.mrgs.MRGSLog
import java.util.Currency

internal object PriceFormatter {

    // A numeric price gets the currency symbol appended; any other price is returned as is.
    @JvmStatic
    fun formatLocalizedPrice(detail: ProductDetail): String {
        val price = detail.price
        // Only a plain number such as "1200" gets a symbol; a formatted price like "₩1,200" is
        // returned as is.
        val amount = price.toDoubleOrNull()
        if (amount == null) {
            return detail.price
        }
        try {
            // An unknown or invalid currency code throws; the raw price is then returned without a
            // symbol.
            val currency = Currency.getInstance(detail.priceCurrencyCode)
            return "${detail.price} ${currency.symbol}"
        } catch (e: Exception) {
            MRGSLog.error("ProductDetail#getLocalizedPrice failed: ${e.message}", e)
        }
        return detail.price
    }
}
