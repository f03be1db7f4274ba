/*
 * Handles the body of a finished upload. If it is a JSON object with status 200 and a "response"
 * object, it becomes a PaymentCheck and each of its products is reported to Firebase analytics.
 * Reporting happens only when the check marks this as the first client validation, so repeated
 * checks of the same payment are logged and dropped. Failed uploads are ignored.
 */
package games.my.mrgs.firebase.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.firebase.MRGSFirebaseAnalytics
import games.my.mrgs.internal.MRGSTransferManager

import org.json.JSONObject

internal class PaymentCheckHandler : MRGSTransferManager.MRGSTransferManagerDelegate {
    override fun uploadFailed(item: MRGSMap?, error: String?, originalParams: MRGSMap?) {

    }

    override fun uploadFinished(
        loadData: String?,
        originalParams: MRGSMap?
    ) {
        if (loadData == null) {
            return
        }

        // A parse failure is logged and leaves json null, so the check below returns quietly.
        var json: JSONObject? = null
        try {
            json = JSONObject(loadData)
        } catch (e: Exception) {
            MRGSLog.d("MRGSFirebase - payment handler error: $e")
        }

        if (json == null) {
            return
        }

        // A missing "status" reads as 0 and is rejected like any other value except 200.
        if (json.optInt("status") != 200) {
            return
        }

        val response = json.optJSONObject("response") ?: return
        val paymentCheck = PaymentCheck(response)

        // A negative status, or a false first-validation flag, stops here, so the purchase is not
        // tracked twice.
        if (!paymentCheck.isFirstClientValidation()) {
            MRGSLog.d("MRGSFirebase trackPurchase was sent before: $paymentCheck")
            return
        }

        MRGSLog.d("MRGSFirebase trackPurchase: $paymentCheck")
        trackPurchase(paymentCheck)
    }

    /**
     * Does nothing unless the analytics singleton is a FirebaseAnalyticsImpl. Each product gets
     * one trackPurchase call: three products send three events, and an empty list sends none.
     */
    private fun trackPurchase(paymentCheck: PaymentCheck) {
        val impl = MRGSFirebaseAnalytics.getInstance()
        if (impl is FirebaseAnalyticsImpl) {
            paymentCheck.products.forEach {
                val productId = it.productId
                val currency = it.currency
                val quantity = it.quantity
                val price = it.price
                // Test purchases report a payment amount of 0.0 but keep the product price.
                val paymentAmount = if (paymentCheck.isTestPurchase) 0.0 else it.paymentAmount
                val isFirstPaymentUser = paymentCheck.isFirstPaymentUser
                val isTestPurchase = paymentCheck.isTestPurchase
                impl.trackPurchase(productId, price, currency, paymentAmount, quantity, isFirstPaymentUser, isTestPurchase)
            }
        }
    }
}
