package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities

/**
 * A store transaction with the product it buys and the state the store reports.
 */
abstract class BaseTransaction : MRGSBillingEntities.MRGSBankTransaction {
    abstract val developerPayload: String?
    abstract val sku: String
    abstract val status: TransactionStatus
    abstract val purchaseState: Int

    /**
     * These accessors only alias other members; the raw purchase result is returned as is.
     */
    fun getOriginalJson(): String? = getRawPurchaseResult()

    fun getProductId(): String = sku

    /**
     * All three first-purchase flags always report false unless a subclass overrides them.
     */
    override fun isFirstForApplication(): Boolean = false

    override fun isFirstForDevice(): Boolean = false

    override fun isFirstForUser(): Boolean = false
}
