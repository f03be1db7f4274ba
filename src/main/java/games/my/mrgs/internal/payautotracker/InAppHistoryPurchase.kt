/*
 * Wraps a billing-library purchase history record together with a purchase type string, and can
 * rebuild itself from the JSON object that toJson produces. toJson stores the record's original
 * JSON, its signature and the type. The string constructor reads those three keys back and
 * reconstructs the record from the first two. Equality and hashing ignore the type.
 */
package games.my.mrgs.internal.payautotracker

import com.android.billingclient.api.PurchaseHistoryRecord
import org.json.JSONObject

internal class InAppHistoryPurchase {

    private val type: String
    private val record: PurchaseHistoryRecord

    constructor(record: PurchaseHistoryRecord, type: String) {
        this.record = record
        this.type = type
    }

    /**
     * Expects the form written by toJson; JSONObject.getString throws JSONException if any of the
     * three keys is absent.
     */
    constructor(historyPurchaseString: String) {
        val item = JSONObject(historyPurchaseString)
        type = item.getString(PURCHASE_TYPE)

        record = PurchaseHistoryRecord(item.getString(PURCHASE_RECORD_ORIGINAL), item.getString(PURCHASE_SIGNATURE))
    }

    fun getProductIds(): List<String> {
        return record.products
    }

    fun getPurchaseToken(): String {
        return record.purchaseToken
    }

    fun getPurchaseTime(): Long {
        return record.purchaseTime
    }

    fun getSignature(): String {
        return record.signature
    }

    fun getDeveloperPayload(): String {
        return record.developerPayload
    }

    fun getPurchaseType(): String {
        return type
    }

    fun getOriginalJson(): String {
        return record.originalJson
    }

    fun toJson(): JSONObject {
        val item = JSONObject()
        item.put(PURCHASE_RECORD_ORIGINAL, getOriginalJson())
        item.put(PURCHASE_SIGNATURE, getSignature())
        item.put(PURCHASE_TYPE, getPurchaseType())

        return item
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as InAppHistoryPurchase

        // Two purchases match when this one's product ids contain all of the other's, and token,
        // purchase time and signature are equal.
        return getProductIds().containsAll(other.getProductIds())
                && getPurchaseToken() == other.getPurchaseToken()
                && getPurchaseTime() == other.getPurchaseTime()
                && getSignature() == other.getSignature()
    }

    override fun hashCode(): Int {
        // Hashes a list of the product ids followed by token, time and signature, drawing on the
        // same four fields that equals compares.
        return getProductIds().plus(getPurchaseToken()).plus(getPurchaseTime()).plus(getSignature()).hashCode()
    }

    companion object {
        private const val PURCHASE_RECORD_ORIGINAL = "jsonOriginalPurchaseInfo"
        private const val PURCHASE_SIGNATURE = "purchaseSignature"
        private const val PURCHASE_TYPE = "type"
    }
}
