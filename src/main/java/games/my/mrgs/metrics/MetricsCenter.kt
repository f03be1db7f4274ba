/*
 * Turns one billing-history purchase into a request map and hands it to MRGSTransferManager's
 * sending buffer. The GET part names the action and the POST part carries the purchase fields. One
 * lazily created instance is shared by all callers.
 */
package games.my.mrgs.metrics

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.payautotracker.InAppHistoryPurchase

/**
 * Sends purchases found in the billing history to the server as "payments_android_add" requests.
 */
internal class MetricsCenter private constructor() {

    companion object {
        private const val ACTION_PAYMENT = "payments_android_add"

        @Volatile
        private var instance: MetricsCenter? = null

        @JvmStatic
        fun getInstance(): MetricsCenter = instance ?: synchronized(this) {
            instance ?: MetricsCenter().also { instance = it }
        }
    }

    fun addHistoryPurchaseEvent(purchase: InAppHistoryPurchase) {
        val post = MRGSMap()
        post.put("transactionId", purchase.getPurchaseToken())
        // Several product ids are sent as one comma-joined string; for example, ids a and b become
        // "a,b".
        post.put("productIds", purchase.getProductIds().joinToString(","))
        post.put("purchaseType", purchase.getPurchaseType())
        post.put("purchaseTime", purchase.getPurchaseTime())
        post.put("purchaseData", purchase.getOriginalJson())
        post.put("signature", purchase.getSignature())
        post.put("developerPayload", purchase.getDeveloperPayload())

        val request = MRGSMap()
        request.put("GET", MRGSMap("action", ACTION_PAYMENT))
        request.put("POST", post)
        MRGSLog.d("MetricsCenter addHistoryPurchaseEvent: ${purchase.getProductIds()}")
        MRGSTransferManager.addToSendingBuffer(request)
    }
}
