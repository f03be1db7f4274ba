/*
 * Gathers a user's existing purchases across several product types, querying the billing client
 * for one type at a time. restorePurchases stores the callback and starts the chain. Each async
 * result adds its purchases when the response is OK and only logs otherwise. When the type queue
 * runs dry, the callback gets the combined list, which is empty at once if no types were given.
 * One run drains the queue, so a second call gets only the purchases already gathered.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryPurchasesParams
import games.my.mrgs.MRGSLog
import games.my.mrgs.utils.optional.Consumer
import java.util.LinkedList
import kotlin.jvm.JvmStatic

class PurchaseRestorer private constructor(client: BillingClient, productTypes: List<String>) {

    private val billingClient: BillingClient
    private val pendingProductTypes = LinkedList(productTypes)
    private val restoredPurchases = ArrayList<Purchase>()
    private var callback: Consumer<List<Purchase>>? = null

    init {
        billingClient = client
    }

    fun restorePurchases(callback: Consumer<List<Purchase>>) {
        this.callback = callback

        queryNext()
    }

    // Queries the product types one by one and hands all collected purchases to the callback at the end.
    private fun queryNext() {
        val type = pendingProductTypes.poll()
        if (type != null) {
            val params = QueryPurchasesParams.newBuilder()
                .setProductType(type)
                .build()
            billingClient.queryPurchasesAsync(params) { result: BillingResult, purchases: List<Purchase> ->
                onQueryResult(result, purchases)
            }
        } else {
            if (callback != null) callback!!.accept(restoredPurchases)
        }
    }

    private fun onQueryResult(result: BillingResult, purchases: List<Purchase>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            restoredPurchases.addAll(purchases)
        } else {
            MRGSLog.d("MRGSBillingCollector restoreTransaction, failed cause: $result")
        }

        // Runs after failed queries too, so one failing type does not stop the remaining types or
        // the final callback.
        queryNext()
    }

    companion object {

        @JvmStatic
        fun create(client: BillingClient, productTypes: List<String>): PurchaseRestorer {
            return PurchaseRestorer(client, productTypes)
        }
    }
}
