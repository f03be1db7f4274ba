/*
 * Runs the store-independent half of a billing flow, leaving the store-specific steps to
 * subclasses: loadProducts, startPurchaseFlow, startRestore, completePurchase and
 * createValidationRequest. The subclass reports back through onProductsLoaded,
 * onTransactionsRestored, validateTransaction and the onPurchase* methods, and each of these posts
 * its outcome to the UI thread for the delegate. The loadedProducts cache must be filled by
 * requestProductsInfo before buyItem or restoreTransaction can do anything. pendingValidations
 * stops duplicate server checks, and store lets a known transaction skip the server.
 * restoreRunning and restoringTransactionIds together track one restore batch until
 * finishTransaction sees the id list become empty.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import games.my.mrgs.MRGSError
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.PlaceholderProduct as BillingProduct
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingDelegate
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.billing.MRGSBillingProduct
import games.my.mrgs.billing.ProductsResponse
import games.my.mrgs.billing.PurchaseEvent
import games.my.mrgs.billing.internal.utils.BillingUtils
import games.my.mrgs.internal.TransferManager
import games.my.mrgs.internal.api.Call
import games.my.mrgs.internal.api.Callback
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.api.HttpResponse
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSThreadUtil
import java.io.IOException
import java.util.Collections
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

internal abstract class AbstractGoogleBilling<Product : MRGSBillingProduct, Transaction : BaseTransaction> : MRGSBilling() {

    /**
     * Constant name returned by getBillingName; it is not changed anywhere in this class.
     */
    private val billingName: String = "google"

    // transactions which was restored but not yet finished.
    private val restoringTransactionIds: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    // A list of transaction IDs that are currently in the process of server-side validation.
    // This prevents the same transaction from being validated multiple times simultaneously.
    private val pendingValidations: MutableList<String> = Collections.synchronizedList(ArrayList<String>())

    // Stores successfully validated transactions.
    private val store: PurchaseStore = PurchaseStore()

    // An atomic boolean flag to ensure that `restoreTransaction` is not called multiple times concurrently.
    // It prevents redundant restore operations while one is already in progress.
    private val restoreRunning: AtomicBoolean = AtomicBoolean(false)

    // A thread-safe map to cache product information after it's loaded from the store.
    private val loadedProducts: ConcurrentHashMap<String, Product> = ConcurrentHashMap<String, Product>()

    /**
     * When null, every notify* method drops its event and no callback reaches anyone.
     */
    private var delegate: MRGSBillingDelegate? = null
    /**
     * Read in notifyProductsResponse, so each successful product load also starts
     * restoreTransaction.
     */
    private var autoRestoreEnabled = false

    /**
     * Only stores the flag, which is first used at the next successful products response.
     */
    final override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("MRGSBilling#autoRestoreTransactions: $autoRestore")
        this.autoRestoreEnabled = autoRestore
    }

    /**
     * Forwards with a null payload, so it passes through the same checks as the full overload.
     */
    final override fun buyItem(productId: String?) {
        MRGSLog.d("MRGSBilling#buyItem: $productId")
        MRGSLog.function()
        buyItem(productId, null)
    }

    /**
     * Has three outcomes. A transaction already in store for this user is reported as a success
     * with no server call. An id that is already being validated is dropped without any callback.
     * Anything else is sent to the server, and completePurchase runs on the UI thread only when
     * the response is successful.
     */
    fun validateTransaction(product: Product, transaction: Transaction) {
        MRGSLog.d("MRGSBilling#purchaseCompleted: product: $product, transaction: $transaction")
        val transactionId = transaction.getTransactionId()
        val currentUserId = MRGSUsers.getInstance().currentUserId ?: ""
        if (store.hasRecentTransaction(transactionId, currentUserId)) { // already validated transaction
            onPurchaseSuccess(product, transaction)
            return
        }

        // The duplicate call returns silently, so the transaction's restore entry is cleared only
        // by the outcome of the first validation.
        if (pendingValidations.contains(transactionId)) {
            MRGSLog.d("MRGSBilling#purchaseCompleted: " + "skip validation, cause: validation is already running for " + transactionId)
            return
        }
        // The id is removed in both callbacks, because an id left in this list would block every
        // later validation of that transaction.
        pendingValidations.add(transactionId)
        BillingMetrics.onValidationStarted()
        val request = createValidationRequest(product, transaction)
        TransferManager.requestAsync(request, object : Callback {
            public override fun onFailure(call: Call, e: IOException) {
                // Removed before reporting, so a validation retried from the failure path is not
                // skipped.
                pendingValidations.remove(transactionId)
                BillingMetrics.onValidationFailed()
                // A network or IO failure is reported with code 6 and the exception message.
                val error = MRGSBillingError.createMrgsError(6, e.message)
                onPurchaseFailed(error, product, transaction)
            }

            public override fun onResponse(call: Call, response: HttpResponse) {
                pendingValidations.remove(transactionId)
                if (response.isSuccessful) {
                    BillingMetrics.onValidationValid()
                    // complete purchase on UI thread.
                    MRGSThreadUtil.runOnUiThread { completePurchase(product, transaction) }
                } else {
                    BillingMetrics.onValidationInvalid()
                    // Builds the error from the rejected HTTP response.
                    val error = BillingUtils.createError(response)
                    onPurchaseFailed(error, product, transaction)
                }
            }
        })
    }

    /**
     * Pending purchases also go through finishTransaction in notifyPendingPurchase, so they count
     * as done for a running restore.
     */
    fun onPurchasePending(product: MRGSBillingProduct, transaction: BaseTransaction) {
        MRGSLog.d("MRGSBilling#purchasePending: product: $product, transaction: $transaction")
        val json = transaction.getOriginalJson() ?: ""
        val result = PurchaseEvent(product, transaction, json)
        MRGSThreadUtil.runOnUiThread { notifyPendingPurchase(result, transaction) }
    }

    abstract fun completePurchase(product: Product, transaction: Transaction)

    /**
     * Any product type other than "cons" is saved per user, so a later validateTransaction with
     * the same id and user skips the server. Consumables are never saved, so each consumable
     * transaction is validated again.
     */
    fun onPurchaseSuccess(product: MRGSBillingProduct, transaction: BaseTransaction) {
        MRGSLog.d("MRGSBilling#purchaseSuccess: product: $product, transaction: $transaction")

        val nonConsumable = product.getType() != "cons"
        if (nonConsumable) { // remember non-consumable purchases
            val currentUserId = MRGSUsers.getInstance().currentUserId ?: ""
            val record = TransactionRecord(transaction.getTransactionId(), currentUserId)
            store.saveTransaction(record)
        }

        // A missing original JSON becomes an empty string rather than null in the event.
        val json = transaction.getOriginalJson() ?: ""
        val result = PurchaseEvent(product, transaction, json)
        MRGSThreadUtil.runOnUiThread { notifySuccessfulPurchase(result, transaction) }
    }

    final override fun getBillingName(): String {
        return billingName
    }

    /**
     * Returns a copy, so callers cannot change the cache through the returned list.
     */
    final override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.d("MRGSBilling#getLoadedProducts")
        return ArrayList(this.loadedProducts.values)
    }

    final override fun getProductInfo(productId: String?): MRGSBillingProduct? {
        MRGSLog.d("MRGSBilling#getProductInfo: $productId")
        return if (productId == null || productId.isEmpty()) null else this.loadedProducts[productId]
    }

    /**
     * A null or empty request fails with code 3 through onProductsInfoFailed, and no load is
     * started.
     */
    final override fun requestProductsInfo(productsRequest: MRGSBankProductsRequest?) {
        MRGSLog.d("MRGSBilling#requestProductsInfo: $productsRequest")
        if (productsRequest == null || productsRequest.isEmpty()) {
            val error = MRGSBillingError.createMrgsError(3, "productsRequest with empty products")
            onProductsInfoFailed(error)
            return
        }

        // The diagnostic mark is recorded only after the request has passed validation.
        val run = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java)
        run.markLoadProductsCalled()

        val products = productsRequest.getItems()
        loadProducts(products)
    }

    abstract fun loadProducts(products: Set<MRGSPair<String, String>>)

    /**
     * Needs a non-empty product cache. Only one restore runs at a time, and restoreRunning goes
     * back to false only in finishTransaction, once every restored id has been handled.
     */
    final override fun restoreTransaction() {
        MRGSLog.d("MRGSBilling#restoreTransaction")
        // Returns without a completion callback and leaves restoreRunning as it was.
        if (this.loadedProducts.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        // getAndSet lets exactly one concurrent caller through; the others see true and return.
        if (restoreRunning.getAndSet(true)) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }

        val diag = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java)
        diag.markRestoreTransactionsCalled()
        // Cleared before startRestore so that onTransactionsRestored starts with only the ids of
        // this batch.
        restoringTransactionIds.clear()
        BillingMetrics.onPurchaseRestored()
        startRestore()
    }

    abstract fun startRestore()

    final override fun setDelegate(delegate: MRGSBillingDelegate?) {
        MRGSLog.d("MRGSBilling#setDelegate: $delegate")
        this.delegate = delegate
    }

    /**
     * Typed cache lookup used by buyItem and onTransactionsRestored; a null or empty id gives null
     * without a lookup.
     */
    fun getProduct(productId: String?): Product? {
        return if (productId == null || productId.isEmpty()) null else loadedProducts[productId]
    }

    /**
     * Merges into the cache keyed by sku. A product with the same sku replaces the old entry, and
     * products not in this batch stay cached. Invalid ids are only counted and passed on in the
     * response.
     */
    fun onProductsLoaded(products: List<MRGSBillingProduct>, invalidProducts: List<String>) {
        MRGSLog.d("MRGSBilling#requestProductsInfo success: loaded products: " + products.size + ", invalid products: " + invalidProducts.size)
        for (product in products) {
            MRGSLog.d(product.toString())
            val key = product.getSku()

            // The cast is unchecked at runtime, so this relies on the subclass passing products of
            // its own Product type.
            @Suppress("UNCHECKED_CAST")
            loadedProducts.put(key, product as Product)
        }
        MRGSLog.d("total loaded products: " + loadedProducts.size)
        // The response covers only this batch, not the whole cache.
        val response = ProductsResponse.of(products, invalidProducts)
        // invoke callback on main thread
        MRGSThreadUtil.runOnUiThread { notifyProductsResponse(response) }
    }

    /**
     * A null or empty id fails with code 3 on a placeholder product named "unknown"; any other id
     * is wrapped into a request.
     */
    final override fun buyItem(productId: String?, developerPayload: String?) {
        MRGSLog.d("MRGSBilling#buyItem: productId - $productId, payload: $developerPayload")
        if (productId == null || productId.isEmpty()) {
            val error = MRGSBillingError.createMrgsError(3, "Sku/ProductId can not be null or empty.")
            val product = BillingProduct("unknown")
            onPurchaseFailed(error, product, null)
            return
        }
        val purchaseRequest = MRGSBankPurchaseRequest(productId, developerPayload)
        buyItem(purchaseRequest)
    }

    /**
     * Checks run in this order: null request, empty id (code 3), id not cached (code 1), no
     * activity, no user, then payload too long. Only after all of them pass does it call
     * startPurchaseFlow. Each failure passes a null transaction, so it removes no restore id.
     */
    final override fun buyItem(purchaseRequest: MRGSBankPurchaseRequest?) {
        MRGSLog.d("MRGSBilling#buyItem: $purchaseRequest")
        if (purchaseRequest == null) {
            val error = MRGSBillingError.createMrgsError(3, "MRGSBankPurchaseRequest can not be null.")
            val product = BillingProduct("unknown")
            onPurchaseFailed(error, product, null)
            return
        }
        val productId = purchaseRequest.getProductId()
        if (productId == null || productId.isEmpty()) {
            val error = MRGSBillingError.createMrgsError(3, "MRGSBankPurchaseRequest#productId can not be null or empty.")
            val product = BillingProduct("unknown")
            onPurchaseFailed(error, product, null)
            return
        }
        val product = getProduct(purchaseRequest.getProductId())
        if (product == null) {
            val error = MRGSBillingError.createMrgsError(1, "Couldn't find " + purchaseRequest.getProductId() + " in cache. Make sure you requested it by MRGSBilling#requestProductsInfo before to buy it.")
            // The placeholder carries the requested id, so the failure event names the missing
            // product.
            val placeholderProduct = BillingProduct(purchaseRequest.getProductId())
            onPurchaseFailed(error, placeholderProduct, null)
            return
        }
        val activity = MRGService.getInstance().getCurrentActivity()
        if (activity == null) {
            val error = MRGSBillingError.createMrgsError(1, "Couldn't start purchasing, cause: activity is null.")
            onPurchaseFailed(error, product, null)
            return
        }
        val userId = MRGSUsers.getInstance().currentUserId

        if (userId == null || userId.isEmpty()) {
            val userUnknownError = MRGSBillingError.createUserUnknownError()
            onPurchaseFailed(userUnknownError, product, null)
            return
        }

        val developerPayload = purchaseRequest.getDeveloperPayload().orElse(null)
        // The limit is counted in UTF-8 bytes, not characters: 200 Cyrillic letters take 400 bytes
        // and are rejected.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            val error = MRGSBillingError.createMrgsError(1, "Couldn't start purchasing, cause: developerPayload length exceeded (MAX 255)")
            onPurchaseFailed(error, product, null)
            return
        }

        val run = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java)
        run.markBuyItemCalled()
        // The context carries the user id that was just checked to be non-empty.
        val context = PurchaseContext(userId, product, purchaseRequest)
        startPurchaseFlow(activity, context)
    }

    abstract fun startPurchaseFlow(activity: Activity, context: PurchaseContext<Product>)

    @Throws(Exception::class)
    abstract fun createValidationRequest(product: Product, transaction: Transaction): HttpRequest

    /**
     * Counts the failure and delivers it on the UI thread; unlike a success, it never triggers
     * auto-restore.
     */
    fun onProductsInfoFailed(error: MRGSBillingError) {
        MRGSLog.d("MRGSBilling#requestProductsInfo failed: $error")
        BillingMetrics.onProductLoadingFailed()
        MRGSThreadUtil.runOnUiThread { notifyProductsError(error) }
    }

    /**
     * Cancellation uses code 0 and accepts a null transaction. It does not call finishTransaction,
     * so it leaves restore tracking unchanged.
     */
    fun onPurchaseCanceled(product: MRGSBillingProduct, transaction: PlayTransaction?) {
        MRGSLog.d("MRGSBilling#purchaseCanceled: product: $product, transaction: $transaction")
        val json = transaction?.getOriginalJson() ?: ""
        val cancelledError = MRGSBillingError.createMrgsError(0, "User canceled purchase")
        val result = PurchaseEvent(product, cancelledError, json)
        MRGSThreadUtil.runOnUiThread { notifyPurchaseCancelled(result) }
    }

    /**
     * Logs the failure and sends a report on the calling thread, then notifies on the UI thread.
     * With a null transaction it removes nothing, but it still ends a running restore whose id
     * list is already empty.
     */
    fun onPurchaseFailed(error: MRGSError, product: MRGSBillingProduct, transaction: BaseTransaction?) {
        val desc = "product: $product, transaction: $transaction, error: $error"
        MRGSLog.d("MRGSBilling#purchaseFailed: $desc")
        PurchaseLog.logProduct("PurchaseFailed", "message: " + error.errorText, product)
        PurchaseLog.getInstance().sendReport(error.errorText)
        val json = transaction?.getOriginalJson() ?: ""
        val result = PurchaseEvent(product, transaction, error, json)
        MRGSThreadUtil.runOnUiThread { notifyPurchaseFailed(result, transaction) }
    }

    /**
     * An empty list ends the restore at once. Otherwise all ids are registered before any is
     * handled, and each outcome removes its own id. For example, with 3 transactions the
     * completion callback fires only after the third outcome is handled.
     */
    fun onTransactionsRestored(transactions: ArrayList<BaseTransaction>) {
        if (transactions.isEmpty()) {
            MRGSLog.d("MRGSBilling#restoreTransaction: transactions list is empty.")
            finishTransaction(null)
            return
        }
        val ids = transactions.map { it.getTransactionId() }.toMutableList()
        // Adding all ids first matters because outcomes are posted to the UI thread; with
        // one-at-a-time registration, the first finished transaction could find the list empty and
        // end the restore early.
        restoringTransactionIds.addAll(ids)
        for (transaction in transactions) {
            val productId = transaction.getProductId()
            val product = getProduct(productId)
            // An uncached product fails with code 3; its id is still removed through
            // notifyPurchaseFailed.
            if (product == null) {
                val placeHolderProduct = BillingProduct(productId)
                val error: MRGSError = MRGSBillingError.createMrgsError(3, "Couldn't find product ('" + productId + "') in cache. Did you forget to request this product before to interact with it?")
                onPurchaseFailed(error, placeHolderProduct, transaction)
                continue
            }
            when (transaction.status) {
                // Purchased transactions go through server validation; the cast relies on the
                // subclass passing its own Transaction type.
                PlayPurchaseState.PURCHASED -> {
                    @Suppress("UNCHECKED_CAST")
                    validateTransaction(product, transaction as Transaction)
                }
                PlayPurchaseState.PENDING -> onPurchasePending(product, transaction)
                PlayPurchaseState.FAILED -> {
                    val error: MRGSError = MRGSBillingError.createMrgsError(0, "Transaction failed with status: " + transaction.status)
                    onPurchaseFailed(error, product, transaction)
                }
                else -> {}
            }
        }
    }

    /**
     * Called from the notify* methods on the UI thread, and directly for an empty restore. The
     * restore ends only when it is running and no ids remain, and notifyRestoreCompleted is posted
     * once before the flag is cleared for the next restore.
     */
    private fun finishTransaction(transaction: BaseTransaction?) {
        if (transaction != null) {
            restoringTransactionIds.remove(transaction.getTransactionId())
        }
        if (restoreRunning.get() && restoringTransactionIds.isEmpty()) {
            restoreRunning.set(false)
            MRGSThreadUtil.runOnUiThread { notifyRestoreCompleted() }
        }
    }

    /**
     * The delegate gets the response first, then auto-restore starts; restoreRunning keeps
     * repeated loads from stacking restores.
     */
    private fun notifyProductsResponse(response: ProductsResponse) {
        if (delegate != null) {
            delegate!!.onReceiveProductsResponse(response)
        }
        val autoRestore = autoRestoreEnabled
        if (autoRestore) {
            this.restoreTransaction()
        }
    }

    /**
     * Without a delegate, the error is dropped.
     */
    private fun notifyProductsError(error: MRGSError) {
        if (delegate != null) {
            val response = ProductsResponse.ofError(error)
            delegate!!.onReceiveProductsError(response)
        }
    }

    /**
     * Finishing here removes the transaction from a running restore after the delegate has been
     * told.
     */
    private fun notifySuccessfulPurchase(result: PurchaseEvent, transaction: BaseTransaction) {
        if (delegate != null) {
            delegate!!.onReceiveSuccessfulPurchase(result)
        }
        this.finishTransaction(transaction)
    }

    private fun notifyPurchaseCancelled(result: PurchaseEvent) {
        if (delegate != null) {
            delegate!!.onReceiveCancelledPurchase(result)
        }
    }

    /**
     * A null transaction only rechecks whether a running restore can end.
     */
    private fun notifyPurchaseFailed(result: PurchaseEvent, transaction: BaseTransaction?) {
        if (delegate != null) {
            delegate!!.onReceiveFailedPurchase(result)
        }
        this.finishTransaction(transaction)
    }

    /**
     * Pending purchases close their restore entry just as successes and failures do.
     */
    private fun notifyPendingPurchase(result: PurchaseEvent, transaction: BaseTransaction) {
        if (delegate != null) {
            delegate!!.onReceivePendingPurchase(result)
        }
        this.finishTransaction(transaction)
    }

    /**
     * Posted once per restore by finishTransaction.
     */
    private fun notifyRestoreCompleted() {
        if (delegate != null) {
            delegate!!.onTransactionsRestoreCompleted()
        }
    }
}
