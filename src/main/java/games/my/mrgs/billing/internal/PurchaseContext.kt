/*
 * Holds what one purchase flow needs: the user id, the cached product and the original request.
 * The developer payload is read from the request's Optional once, at construction, and is null
 * when none was given.
 */
package games.my.mrgs.billing.internal

import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingProduct

internal class PurchaseContext<Product : MRGSBillingProduct>(
    private val userId: String, private val product: Product, private val originalRequest: MRGSBankPurchaseRequest,
) {

    private val developerPayload: String? = originalRequest.getDeveloperPayload().orElse(null)

    fun getDeveloperPayload(): String? {
        return developerPayload
    }

    fun getOriginalRequest(): MRGSBankPurchaseRequest {
        return originalRequest
    }

    fun getProduct(): Product {
        return product
    }

    fun getUserId(): String {
        return userId
    }
}
