/*
 * Wraps a payment-check JSON response and reads purchase details from it on demand. The products
 * list is rebuilt from the "products" array on every access, while the two flags are read once at
 * construction. isFirstClientValidation combines the status code with an optional explicit flag.
 */
package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog

import java.util.ArrayList

import org.json.JSONException
import org.json.JSONObject

internal class PaymentCheck(
    private val json: JSONObject
) {

    /**
     * Each access builds a new list. An entry that is null or lacks a required field throws, is
     * logged and is skipped, so the list can be shorter than the array. The list is empty when the
     * key is missing or is not an array.
     */
    val products: List<Product>
        get() = ArrayList<Product>().apply {
            if (json.has("products")) {
                json.optJSONArray("products")?.let {
                    val count = it.length()
                    for (i in 0 until count) {
                        try {
                            add(Product(it.optJSONObject(i)!!))
                        } catch (e: Exception) {
                            MRGSLog.d("MRGSFirebase error: $e");
                        }
                    }
                }

            }
        }

    val isTestPurchase = json.optBoolean("isTestPurchase", false)
    val isFirstPaymentUser = json.optBoolean("isFirstPaymentUser", false)

    /**
     * A negative status gives false; UNKNOWN (-1) is also the default when "status" is absent.
     * Otherwise an explicit "isFirstClientValidation" flag decides. Failing that, only OK (0) is
     * true: status 1 with no flag gives false.
     */
    fun isFirstClientValidation(): Boolean {
        val status = json.optInt("status", PaymentStatus.UNKNOWN.code)

        if (status < 0) return false
        if (json.has("isFirstClientValidation")) return json.optBoolean("isFirstClientValidation", false)
        return status == PaymentStatus.OK.code
    }

    override fun toString(): String {
        return json.toString()
    }

    /**
     * productId, price, currency and paymentAmount are required, and getString/getDouble throw
     * JSONException when one is missing. quantity defaults to 1.
     */
    internal class Product @Throws(JSONException::class) constructor(json: JSONObject) {
        val productId: String
        val price: Double
        val currency: String
        val paymentAmount: Double
        val quantity: Int

        init {
            productId = json.getString("productId")
            price = json.getDouble("price")
            currency = json.getString("currency")
            paymentAmount = json.getDouble("paymentAmount")
            quantity = json.optInt("quantity", 1)
        }
    }

    internal enum class PaymentStatus(val code: Int) {
        UNKNOWN(-1),
        OK(0),
        ALREADY_EXIST(1),
        EXIST_AND_CLOSED(2),
    }
}
