package games.my.mrgs.analytics.internal

import games.my.mrgs.MRGSLog

import org.json.JSONException
import org.json.JSONObject

/**
 * JSON keys
 */
private const val J_SUBSCRIPTION = "isSubscription"
private const val J_TEST_PURCHASE = "isTestPurchase"
private const val J_TRIAL_PERIOD = "isTrialPeriod"
private const val J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation"
private const val J_PRODUCTS = "products"
private const val J_PRODUCT_ID = "productId"
private const val J_PRICE = "price"
private const val J_CURRENCY = "currency"
private const val J_QUANTITY = "quantity"
private const val J_STATUS = "status"
private const val J_SEND_TO_AF = "sendToAf"

/**
 * Data class to keep the result of check-payments.
 */
internal class PaymentCheck(private val json: JSONObject) {

    /**
     * Returns the list of products from the payment data.
     */
    fun getProducts(): List<Product> {
        val list = mutableListOf<Product>()
        // Both the key check and the null check are needed: a missing key or a non-array value
        // yields an empty list, never null.
        if (json.has(J_PRODUCTS)) {
            val jsonProducts = json.optJSONArray(J_PRODUCTS)
            if (jsonProducts != null) {
                for (i in 0 until jsonProducts.length()) {
                    // A product missing productId, price or currency throws from its constructor;
                    // it is logged and skipped so the others are still returned.
                    try {
                        list.add(Product(jsonProducts.optJSONObject(i)))
                    } catch (e: Exception) {
                        MRGSLog.d("MRGSAppsflyer error: $e")
                    }
                }
            }
        }
        return list
    }

    /**
     * Returns the payment status or [PaymentStatus.UNKNOWN].
     */
    fun getPaymentStatus(): PaymentStatus {
        // A missing status reads as -1, which maps to UNKNOWN, as does any code not in the enum.
        val code = json.optInt(J_STATUS, -1)
        return PaymentStatus.values().find { it.code == code } ?: PaymentStatus.UNKNOWN
    }

    /**
     * Returns `false` if no 'status' value or if value < 0, otherwise field 'isFirstClientValidation' is checked and if there is no such field 'status' must be equal [PaymentStatus.OK].
     */
    fun isFirstClientValidation(): Boolean {
        // A status below zero, including a missing one, never counts as a first validation, even
        // when isFirstClientValidation is true.
        val status = json.optInt(J_STATUS, PaymentStatus.UNKNOWN.code)
        if (status < 0) {
            return false
        }
        // An explicit flag wins over the status; without it, only status 0 (OK) counts, so
        // ALREADY_EXIST and EXIST_AND_CLOSED give false.
        return if (json.has(J_FIRST_CLIENT_VALIDATION)) {
            json.optBoolean(J_FIRST_CLIENT_VALIDATION, false)
        } else {
            status == PaymentStatus.OK.code
        }
    }

    val isSubscription: Boolean = json.optBoolean(J_SUBSCRIPTION)

    val isTestPurchase: Boolean = json.optBoolean(J_TEST_PURCHASE)

    val isTrialPeriod: Boolean = json.optBoolean(J_TRIAL_PERIOD)

    /**
     * @return true if AppsFlyer's payment must be sent from client (default value), otherwise it's sent from server.
     */
    val shouldSendToAppsflyer: Boolean = json.optBoolean(J_SEND_TO_AF, true)

    override fun toString(): String {
        return json.toString()
    }

    enum class PaymentStatus(val code: Int) {
        UNKNOWN(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2)
    }

    /**
     * Product data of one trasaction.
     */
    class Product @Throws(JSONException::class) constructor(json: JSONObject) {

        /**
         * @return inapp product id.
         */
        val productId: String = json.getString(J_PRODUCT_ID)

        /**
         * @return inapp price.
         */
        val price: Double = json.getDouble(J_PRICE)

        /**
         * @return inapp currency code (EUR, USD, etc...).
         */
        val currency: String = json.getString(J_CURRENCY)

        /**
         * @return number of purchased products.
         */
        val quantity: Int = json.optInt(J_QUANTITY, 1)
    }
}
