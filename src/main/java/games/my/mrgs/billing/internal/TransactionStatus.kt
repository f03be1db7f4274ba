package games.my.mrgs.billing.internal

/**
 * State of a store transaction.
 */
enum class TransactionStatus {
    PURCHASED, PENDING, FAILED
}

/**
 * The alias is visible only inside this module and names the same enum type.
 */
internal typealias PlayPurchaseState = TransactionStatus
