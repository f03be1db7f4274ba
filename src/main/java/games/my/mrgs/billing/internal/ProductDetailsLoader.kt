/*
 * Fetches Google Play product details for a set of (productId, type) pairs and returns them as
 * BillingProduct objects through one callback. The constructor splits the ids into an in-app query
 * and a subscription query and queues them. load starts the chain, and each asynchronous response
 * appends its results and runs the next query. When the queue is empty the collected list goes to
 * onSuccess, while the first failed response calls onError and stops the chain.
 */
package games.my.mrgs.billing.internal

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams

import games.my.mrgs.MRGSLog
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.utils.MRGSPair

import java.util.ArrayList
import java.util.LinkedList
import java.util.Queue
import java.util.TreeMap

internal class ProductDetailsLoader(
    private val client: BillingClient,
    products: Set<MRGSPair<String, String>>
) {

    /**
     * Keeps the type string each id was given so results can be tagged with it, and a duplicated
     * id keeps the type of its last occurrence.
     */
    private val productTypes = TreeMap<String, String>()
    private val loadedProducts = ArrayList<BillingProduct>(products.size)
    private val pendingQueries: Queue<MRGSPair<String, List<QueryProductDetailsParams.Product>>>

    private var callback: BillingCallback<List<BillingProduct>>? = null

    init {
        val inAppProducts = mutableListOf<QueryProductDetailsParams.Product>()
        val subProducts = mutableListOf<QueryProductDetailsParams.Product>()
        for (product in products) {
            val productId = product.first
            val productType = product.second
            productTypes[productId] = productType
            val builder = QueryProductDetailsParams.Product.newBuilder()
                .setProductId(product.first)
            // Every type other than SUBS is queried as INAPP.
            if (product.second == BillingClient.ProductType.SUBS) {
                builder.setProductType(BillingClient.ProductType.SUBS)
                subProducts.add(builder.build())
            } else {
                builder.setProductType(BillingClient.ProductType.INAPP)
                inAppProducts.add(builder.build())
            }
        }
        pendingQueries = LinkedList()
        // Empty groups are not queued, so at most two queries run, in-app first. With no products
        // at all, load reports an empty list at once.
        if (inAppProducts.size > 0) {
            pendingQueries.add(MRGSPair(BillingClient.ProductType.INAPP, inAppProducts))
        }
        if (subProducts.size > 0) {
            pendingQueries.add(MRGSPair(BillingClient.ProductType.SUBS, subProducts))
        }
    }

    fun load(callback: BillingCallback<List<BillingProduct>>) {
        this.callback = callback
        queryNext()
    }

    private fun queryNext() {
        val pair = pendingQueries.poll()
        if (pair != null) {
            val params = QueryProductDetailsParams.newBuilder()
                .setProductList(pair.second)
                .build()
            client.queryProductDetailsAsync(params) { result, list ->
                onProductDetailsResponse(result, list)
            }
        } else {
            callback?.onSuccess(loadedProducts)
        }
    }

    private fun onProductDetailsResponse(result: BillingResult, detailsList: List<ProductDetails>) {
        if (result.responseCode == BillingClient.BillingResponseCode.OK) {
            for (details in detailsList) {
                // The !! assumes Play returns only ids that were requested, and an unknown id
                // would throw NullPointerException here.
                val productType = productTypes[details.productId]!!
                loadedProducts.add(BillingProduct(details, productType))
            }
            queryNext()
        } else {
            MRGSLog.d("MRGSBillingCollector Load products failed: $result")
            val rc = result.responseCode
            val debugMessage = result.debugMessage
            // For example, response code 6 with an empty debug message is reported as "Error
            // loading skuDetails. Response code: 6".
            val errorMessage = if (debugMessage.isEmpty()) {
                "Error loading skuDetails. Response code: $rc"
            } else {
                debugMessage
            }
            val error = MRGSBillingError.createGoogleError(rc, errorMessage)
            callback?.onError(error)
        }
    }
}
