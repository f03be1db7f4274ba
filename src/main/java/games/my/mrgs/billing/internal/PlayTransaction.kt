/*
 * Adapts a Play Billing Purchase to the BaseTransaction interface. Each property reads the wrapped
 * purchase when asked, and only the developer payload comes from the caller. The extra properties,
 * such as token, time and acknowledgement, expose purchase fields that BaseTransaction does not
 * cover.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.Purchase

internal class PlayTransaction(
    private val purchase: Purchase,
    override val developerPayload: String?
) : BaseTransaction() {

    override val sku: String
        get() = purchase.skus[0]

    override fun getTransactionId(): String
        {
            var orderId = purchase.orderId
            // The order id can be null or empty, so the purchase token is returned as the id in
            // that case.
            if (orderId.isNullOrEmpty()) {
                orderId = purchase.purchaseToken
            }
            return orderId
        }

    override val status: TransactionStatus
        get() = when (purchase.purchaseState) {
            Purchase.PurchaseState.PURCHASED -> TransactionStatus.PURCHASED
            Purchase.PurchaseState.PENDING -> TransactionStatus.PENDING
            else -> TransactionStatus.FAILED
        }

    override fun getQuantity(): Int
        = purchase.quantity

    override fun getSignature(): String
        = purchase.signature

    override fun getRawPurchaseResult(): String
        = purchase.originalJson

    override val purchaseState: Int
        get() = purchase.purchaseState

    val products: List<String>
        get() = purchase.products

    val purchaseTime: Long
        get() = purchase.purchaseTime

    val isAcknowledged: Boolean
        get() = purchase.isAcknowledged

    val purchaseToken: String
        get() = purchase.purchaseToken

    override fun toString(): String = "MRGSBillingTransaction(purchase=$purchase, developerPayload=$developerPayload)"
}
