/*
 * Holds one transaction id with its user id and time, and converts it to and from a JSON object
 * under the keys in the companion. Equality and hash code use only the id and the user, so two
 * records of the same transaction for the same user match whatever their times.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.MRGS
import org.json.JSONObject

internal class TransactionRecord @JvmOverloads constructor(
    val transactionId: String,
    val userId: String,
    val transactionTime: Long = MRGS.timeUnix().toLong()
) {

    /**
     * A missing id or user reads as an empty string, and a missing time reads as 0.
     */
    constructor(jsonObject: JSONObject) : this(
        jsonObject.optString(J_TRANSACTION_ID, ""),
        jsonObject.optString(J_USER_ID, ""),
        jsonObject.optLong(KEY_TRANSACTION_TIME)
    )

    @Throws(org.json.JSONException::class) fun toJson(): JSONObject = JSONObject().apply {
        put(J_TRANSACTION_ID, transactionId)
        put(J_USER_ID, userId)
        put(KEY_TRANSACTION_TIME, transactionTime)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other == null || javaClass != other.javaClass) return false

        val record = other as TransactionRecord

        if (transactionId != record.transactionId) return false
        return userId == record.userId
    }

    override fun hashCode(): Int {
        var result = transactionId.hashCode()
        result = 31 * result + userId.hashCode()
        return result
    }

    companion object {
        const val J_TRANSACTION_ID: String = "transaction"
        const val J_USER_ID: String = "userId"
        const val KEY_TRANSACTION_TIME: String = "transactionTime"
    }
}
