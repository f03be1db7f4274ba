/*
 * Connects the Google Play Billing client to the MRGS billing layer: it loads SKU details, runs
 * purchases, sends receipts for server checking, and then consumes or acknowledges purchases. Work
 * that needs the store goes through runWhenConnected, which either posts it to the UI thread or
 * queues it in pendingTasks until onBillingSetupFinished drains the queue. A live purchase goes
 * startPurchase → launchBillingFlow → onPurchasesUpdated → handlePurchase → proceedPurchase, which
 * parks the result in pendingPurchaseResult and queues a receipt with MRGSTransferManager. A
 * success answer in onEvent then consumes or acknowledges the purchase, and the parked result is
 * posted. Every delegate callback goes to the UI thread, and restores count delivered results
 * through purchaseQueue.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.SkuDetails
import com.android.billingclient.api.SkuDetailsParams
import com.android.billingclient.api.SkuDetailsResponseListener
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
import games.my.mrgs.billing.internal.BillingDiagnosticInfo
import games.my.mrgs.billing.internal.BillingEventListener
import games.my.mrgs.billing.internal.DeveloperPayloadStore
import games.my.mrgs.billing.internal.PurchaseLog
import games.my.mrgs.billing.internal.PurchaseRestorer
import games.my.mrgs.billing.internal.PurchaseStore
import games.my.mrgs.billing.internal.TransactionRecord
import games.my.mrgs.internal.MRGSMobTrackingDispatcher
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSCollections
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSPair
import games.my.mrgs.utils.MRGSStringUtils
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional
import java.util.ArrayList
import java.util.Arrays
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.Locale
import java.util.TreeMap
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

/**
 * One object fills several roles: init registers it as the PurchasesUpdatedListener,
 * startConnection registers it as the BillingClientStateListener, and the BillingEventListener
 * methods onEvent and onError receive server answers for the receipts queued in proceedPurchase.
 */
internal class GoogleBilling : MRGSBilling(), BillingConnectionListener, PurchasesUpdatedListener, BillingClientStateListener, BillingCallback, BillingEventListener {

    /**
     * Set only when a setup result is OK, and cleared on disconnect; isBillingReady also requires
     * billingClient.isReady.
     */
    @Volatile
    private var connected = false

    /**
     * Keeps connectToService from starting a second connection while one is in flight. It is
     * cleared by both setup-finished and disconnect, and the exception path in
     * startBillingConnection clears it too through onBillingSetupFinished.
     */
    @Volatile
    private var connecting = false

    /**
     * When true, each successful products delivery calls restoreTransaction, so a restore follows
     * every completed product load.
     */
    private var autoRestore = false
    /**
     * True from restoreTransaction until purchaseQueue drains in a deliver method, or until the
     * restorer returns an empty list. A second restoreTransaction call is ignored during that
     * time.
     */
    @Volatile
    private var restoring = false

    /**
     * While empty, every deliver method drops its result, but the restore bookkeeping still runs.
     */
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty()
    /**
     * Holds orderId/user records saved after acknowledgement. proceedPurchase checks it so an
     * already verified transaction is delivered without a new receipt request.
     */
    private val transactionStore = PurchaseStore()
    /**
     * Product cache, keyed by SKU and filled only by SkuDetailsLoader through addProduct. Every
     * purchase path resolves SKUs here, so a SKU that was never loaded fails with "Invalid SKU" or
     * "Couldn't find product in cache".
     */
    private val productsBySku = ConcurrentHashMap<String, SkuDetailsProduct>()
    /**
     * Runnables waiting for the connection. onBillingSetupFinished posts all of them after each
     * setup attempt, whatever the outcome.
     */
    private val pendingTasks = ConcurrentLinkedQueue<Runnable>()
    /**
     * Purchases from the current restore. Each success, pending or failed delivery removes one
     * entry while restoring, and an empty queue ends the restore.
     */
    private val purchaseQueue = ConcurrentLinkedQueue<Purchase>()
    /**
     * The latest request recorded by startPurchase or changePurchase. Cancel and error paths read
     * its productId and payload when the store gives no purchase list.
     */
    private var pendingPurchaseRequest: Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> = Optional.empty()
    /**
     * A single slot for the result waiting on server verification. proceedPurchase overwrites it,
     * and the consume and acknowledge callbacks post whatever it holds at that moment.
     */
    private var pendingPurchaseResult: Optional<MRGSBankPurchaseResult> = Optional.empty()
    /**
     * A single worker thread, so startConnection calls run one at a time off the caller's thread.
     */
    private val executor = Executors.newSingleThreadExecutor()
    // SKUs whose receipts have already been queued for server verification
    private val pendingSkus = Collections.synchronizedList(ArrayList<String>())

    /**
     * Developer payloads stored per SKU by startPurchase and read back by every event about that
     * SKU; a missing payload becomes "".
     */
    @JvmField val developerPayloads = DeveloperPayloadStore()
    @JvmField val billingClient: BillingClient

    init {
        MRGSLog.d("MRGSGoogleBilling init")
        // Pending purchases are enabled, so purchases can arrive in PENDING state and reach
        // proceedPendingPurchase. setListener routes every purchase update to onPurchasesUpdated.
        billingClient = BillingClient
            .newBuilder(MRGService.getAppContext())
            .enablePendingPurchases()
            .setListener(this)
            .build()
    }

    /**
     * Sent as the billing name on each receipt request through setBilling(billingName).
     */
    override fun getBillingName(): String {
        return "google"
    }

    /**
     * Handles a server success answer for a receipt. The SKU comes from packageName, or else from
     * the GOOGLE_ITEM JSON in SENDING_PARAMS. A cached product of type "cons" is consumed, and any
     * other type is acknowledged. Both paths end by posting pendingPurchaseResult or an error.
     */
    override fun onEvent(battleName: String, packageName: String?, data: MRGSMap) {
        MRGSLog.function(true)
        MRGSLog.d("MRGSGoogleBilling requestSuccess answer: $battleName")
        val sendingParams = data["SENDING_PARAMS"] as MRGSMap?
        var productId = packageName
        // Fallback used only when packageName is empty and the sending parameters exist.
        if (MRGSStringUtils.isEmpty(packageName) && sendingParams != null) {
            val googleItem = sendingParams["GOOGLE_ITEM"] as String?
            if (!MRGSStringUtils.isEmpty(googleItem)) {
                // The GOOGLE_ITEM fields are copied onto a PlaceholderProduct, and productId is
                // then taken from its sku.
                val item = PlaceholderProduct()
                item.originalJson = googleItem
                item.productMap = MRGSJson.mapWithString(googleItem!!)!!
                item.sku = item.productMap.valueForKey("productId") as String?
                item.price = item.productMap.valueForKey("price") as String?
                item.type = item.productMap.valueForKey("type") as String?
                item.title = item.productMap.valueForKey("title") as String?
                item.description = item.productMap.valueForKey("description") as String?
                item.purchaseToken = item.productMap.valueForKey("purchaseToken") as String?
                if (item.productMap.containsKey("developerPayload")) {
                    // The developerPayload value is itself a JSON string; for example,
                    // {"developerPayload":"abc"} yields "abc". If parsing returns null, the
                    // payload is left unset.
                    val payloadMap = MRGSJson.mapWithString(item.productMap.valueForKey("developerPayload") as String?)
                    if (payloadMap != null) {
                        item.developerPayload = payloadMap.objectForKey("developerPayload") as String?
                    }
                }
                productId = item.sku
            }
        }
        val product = findProduct(productId)
        if (product.isPresent) {
            // Removing the SKU lets a later purchase of the same SKU send a receipt again, because
            // proceedPurchase skips SKUs still listed here.
            pendingSkus.remove(productId)
            val item = product.get()
            MRGSLog.function(true)
            if (item != null) {
                // Only the exact type "cons" takes the consume path, which queries INAPP
                // purchases. Every other type is looked up and acknowledged.
                if ("cons" == item.type) {
                    queryInAppPurchasesInBackground(item)
                } else {
                    queryPurchasesForProductInBackground(item)
                }
            }
        } else {
            // When the SKU is not cached, there is no telling which entry the answer belonged to,
            // so the whole list is cleared and an error with code 3 is reported against a
            // placeholder.
            pendingSkus.clear()
            val error = MRGSBillingError.createMrgsError(3, String.format("Unknown sku: %s", productId))
            reportPurchaseError(error, PlaceholderProduct(productId))
        }
    }

    /**
     * Handles a server failure answer. The SKU comes from productId or, failing that, from the
     * pending request. pendingSkus is cleaned up the same way as in onEvent, and the error is
     * reported with the server's code and message.
     */
    override fun onError(code: Int, message: String?, productId: String?, data: MRGSMap) {
        val sku = productId ?: if (pendingPurchaseRequest.isPresent) pendingPurchaseRequest.get().productId else null
        val product = findProduct(sku)
        if (product.isPresent) {
            pendingSkus.remove(sku)
        } else {
            pendingSkus.clear()
        }
        val error = MRGSBillingError.createMrgsError(code, message)
        // The product is null when the SKU is not cached, so the failed result then carries an
        // empty SKU.
        reportPurchaseError(error, if (product.isPresent) product.get() else null)
    }

    override fun autoRestoreTransactions(autoRestore: Boolean) {
        MRGSLog.d("autoRestoreTransactions is " + if (autoRestore) "enabled" else "disabled")
        this.autoRestore = autoRestore
    }

    /**
     * Same as buyItem with an empty developer payload.
     */
    override fun buyItem(productId: String) {
        MRGSLog.function()
        buyItem(productId, "")
    }

    override fun getLoadedProducts(): List<MRGSBillingProduct> {
        MRGSLog.function()
        // Returns a copy, so callers can't change the cache through the list.
        return ArrayList(productsBySku.values)
    }

    override fun getProductInfo(sku: String): MRGSBillingProduct? {
        return findProduct(sku).orElse(null)
    }

    /**
     * The context is ignored. This returns false until setup has finished with OK, and it does not
     * start a connection.
     */
    override fun isBillingAvailable(context: Context): Boolean {
        MRGSLog.function()
        return isBillingReady()
    }

    /**
     * Only clears the flags. The next runWhenConnected or connect trigger starts a new connection.
     */
    override fun onBillingServiceDisconnected() {
        MRGSLog.d("MRGSGoogleBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * Queued tasks are posted whether or not the connection succeeded, so each task runs against
     * whatever state the client is in.
     */
    override fun onBillingSetupFinished(billingResult: BillingResult) {
        connecting = false
        connected = billingResult.responseCode == BillingResponseCode.OK
        if (!connected) {
            MRGSLog.d("MRGSGoogleBilling can not connect to billing service " + billingResult.debugMessage)
        } else {
            MRGSLog.d("MRGSGoogleBilling onBillingSetupFinished")
        }
        // A snapshot is taken before clearing, so each task queued up to this point is posted
        // exactly once.
        val queued = LinkedList(pendingTasks)
        pendingTasks.clear()
        while (!queued.isEmpty()) {
            postToUI(queued.poll())
        }
    }

    /**
     * Splits on the result code: OK with a list goes to background handling, USER_CANCELED goes to
     * cancelled callbacks, and anything else goes to proceedPurchasesError.
     */
    override fun onPurchasesUpdated(billingResult: BillingResult, purchases: List<Purchase>?) {
        MRGSLog.function()
        if (billingResult.responseCode == BillingResponseCode.OK && purchases != null) {
            BillingMetrics.onPurchased()
            postPurchases(purchases)
        } else if (billingResult.responseCode == BillingResponseCode.USER_CANCELED) {
            BillingMetrics.onPurchaseCanceled()
            val optional = Optional.ofNullable(purchases)
            MRGSLog.function()
            if (optional.isPresent) {
                for (purchase in optional.get()!!) {
                    // Only the first SKU of a purchase is used, here and in every other SKU lookup
                    // in this class.
                    val sku = purchase.skus[0]
                    val event = PurchaseDetails.fromPurchase(purchase)
                    val product = findProduct(sku)
                    val productItem = if (product.isPresent) product.get() else PlaceholderProduct(sku)
                    // Falls back to "" when no payload was stored for the SKU.
                    val payload = (developerPayloads.getDeveloperPayload(sku).orElse("") as String?)!!
                    postCancelledPurchase(PurchaseEvent(productItem.sku, productItem, event, payload))
                }
            } else {
                var productId: String?
                val item: MRGSBillingProduct?
                var localPlaceHolder: PlaceholderProduct? = null
                // Without a recorded request, the cancelled result has a null product and
                // productId "".
                if (pendingPurchaseRequest.isPresent) {
                    localPlaceHolder = PlaceholderProduct(pendingPurchaseRequest.get().productId)
                }
                item = localPlaceHolder
                productId = if (item != null) localPlaceHolder!!.sku else ""
                val event = MRGSBillingError.createMrgsError(0, "User canceled purchase")
                // Uses the request's payload when it has one, or "" otherwise.
                val requestPayload = if (pendingPurchaseRequest.isPresent) pendingPurchaseRequest.get().developerPayload else Optional.of("")
                val payload = if (requestPayload != null && requestPayload.isPresent) requestPayload else Optional.of("")
                postCancelledPurchase(PurchaseEvent(productId, item, event, payload.get()!!))
            }
        } else {
            BillingMetrics.onPurchaseFailed()
            val debugMessage = billingResult.debugMessage
            // The message prefers the store's debug text. Without it, a response code of 7 gives
            // "onPurchasesUpdated with responseCode: 7".
            val errorMessage: String = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                "onPurchasesUpdated with debugMessage: $debugMessage"
            } else {
                String.format(Locale.US, "onPurchasesUpdated with responseCode: %d", billingResult.responseCode)
            }
            this.proceedPurchasesError(purchases, billingResult.responseCode, errorMessage)
        }
    }

    /**
     * Reports one legacy Google error per purchase in the list. With no list, it reports a single
     * error against the pending request's product, or against null if that product isn't cached.
     */
    private fun proceedPurchasesError(purchases: List<Purchase>?, code: Int, error: String) {
        val optional = Optional.ofNullable(purchases)
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $error")
        if (optional.isPresent) {
            for (purchase in optional.get()!!) {
                val mrgsError = MRGSBillingError.createLegacyGoogleError(code, error)
                val product = findProduct(purchase.skus[0])
                reportPurchaseError(mrgsError, if (product.isPresent) product.get() else PlaceholderProduct(purchase.skus[0]))
            }
        } else {
            // With no pending request the id is "", which findProduct misses, so the error carries
            // a null product.
            val productId: String? = if (pendingPurchaseRequest.isPresent) pendingPurchaseRequest.get().productId else ""
            val product = findProduct(productId)
            reportPurchaseError(MRGSBillingError.createLegacyGoogleError(code, error), if (product.isPresent) product.get() else null)
        }
    }

    /**
     * Opens the Play subscriptions page in a view intent, using the activity's own package name as
     * the package query value.
     */
    override fun openSubscriptionManager(activity: Activity) {
        val packageName = activity.packageName
        val link = String.format("https://play.google.com/store/account/subscriptions?package=%s", packageName)
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = Uri.parse(link)
        activity.startActivity(intent)
    }

    /**
     * Nothing happens when there is no current activity.
     */
    override fun redeemPromoCode(promoCode: String) {
        val activity = MRGService.getInstance().currentActivity
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/redeem?code=$promoCode"))
        activity?.startActivity(intent)
    }

    /**
     * Every call is marked in diagnostics. An empty request fails at once with code 3 through the
     * UI thread. Otherwise the SKU details load runs once the client is connected.
     */
    override fun requestProductsInfo(productsRequest: MRGSBillingEntities.MRGSBankProductsRequest) {
        MRGSLog.function()
        val loadDiagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java)
        loadDiagnosticInfo.markLoadProductsCalled()
        if (productsRequest.isEmpty) {
            val error = MRGSBillingError.createMrgsError(3, "productsRequest with empty products")
            val response = ProductsResponse(error)
            postProductsFailure(response)
            return
        }
        val task = Runnable { loadProductDetails(productsRequest) }
        runWhenConnected(task)
    }

    override fun restoreTransaction() {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java).markRestoreTransactionsCalled()
        // Restored purchases are resolved through the product cache, so a restore is not started
        // before products are loaded.
        if (productsBySku.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }
        if (restoring) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        // Set before the connection is awaited, so a second call made while connecting is ignored.
        restoring = true
        runWhenConnected(Runnable { queryPurchasesInBackground() })
    }

    override fun setDelegate(billingDelegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        // A null delegate empties the Optional, which silences all callbacks.
        delegate = Optional.ofNullable(billingDelegate)
    }

    /**
     * Every delegate callback and every queued store task passes through here to the UI thread.
     */
    private fun postToUI(cmd: Runnable) {
        MRGSThreadUtil.runOnUiThread(cmd)
    }

    private fun addProduct(SkuProduct: SkuDetailsProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: " + SkuProduct.sku + "; item: " + SkuProduct)
        // Reloading a SKU replaces its entry, which drops any transaction data proceedPurchase
        // wrote onto the old object.
        productsBySku[SkuProduct.sku] = SkuProduct
        MRGSLog.d("size: " + productsBySku.size)
    }

    private fun postProductsResponse(response: ProductsResponse) {
        postToUI(Runnable { deliverProductsResponse(response) })
    }

    /**
     * The delegate gets the response first, and then an auto-restore starts, which runs only if
     * products were loaded and no restore is running.
     */
    private fun deliverProductsResponse(response: ProductsResponse) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsResponse(response)
        }
        if (autoRestore) {
            restoreTransaction()
        }
    }

    private fun postProductsFailure(response: ProductsResponse) {
        postToUI(Runnable { deliverProductsError(response) })
    }

    /**
     * Failures don't trigger auto-restore.
     */
    private fun deliverProductsError(response: ProductsResponse) {
        if (delegate.isPresent) {
            delegate.get().onReceiveProductsError(response)
        }
    }

    override fun buyItem(productId: String?, developerPayload: String?) {
        MRGSLog.function()
        // A null SKU fails immediately with code 3 and a null product.
        if (productId == null) {
            reportPurchaseError(MRGSBillingError.createMrgsError(3, "Sku can not be null"), null)
            return
        }
        startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload))
    }

    override fun buyItem(productRequest: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        if (productRequest == null) {
            reportPurchaseError(MRGSBillingError.createMrgsError(3, "MRGSBankPurchaseRequest can not be null"), null)
            return
        }
        // A non-empty oldSubscriptionId turns the request into a subscription change; otherwise it
        // is a normal purchase.
        val oldSubscriptionId = productRequest.oldSubscriptionId
        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            val productId = productRequest.productId
            val developerPayload = productRequest.developerPayload.orElse("")
            changePurchase(productId, oldSubscriptionId, developerPayload)
        } else {
            startPurchase(productRequest)
        }
    }

    /**
     * When ready, the callback fires at once on the caller's thread. Otherwise it is queued, and
     * after the next setup it fires on the UI thread with the readiness at that moment, which can
     * be false.
     */
    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        if (isBillingReady()) {
            callback?.onAvailable(isBillingReady())
            return
        }
        val task = Runnable { postAvailabilityCallback(callback) }
        runWhenConnected(task)
    }

    private fun postAvailabilityCallback(callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        postToUI(Runnable { deliverAvailabilityCallback(callback) })
    }

    /**
     * Both triggers are no-ops while connected or connecting.
     */
    override fun onBillingConnectionRequested() {
        connectToService()
    }

    override fun onActivityStart() {
        connectToService()
    }

    override fun onSuccess2Log() {
        MRGSLog.function()
    }

    private fun deliverAvailabilityCallback(callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        callback?.onAvailable(isBillingReady())
    }

    /**
     * Copies the list and processes it off the UI thread, because proceedPurchase builds and
     * queues network requests.
     */
    private fun postPurchases(purchases: List<Purchase>) {
        MRGSLog.function()
        val list = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground(Runnable { handlePurchaseList(list) })
    }

    private fun handlePurchaseList(purchases: LinkedList<Purchase>) {
        for (purchase in purchases) {
            handlePurchase(purchase)
        }
    }

    private fun handlePurchase(purchase: Purchase) {
        MRGSLog.function()
        // UNSPECIFIED_STATE is reported with that state value as the error code; any other state
        // is ignored.
        when (purchase.purchaseState) {
            Purchase.PurchaseState.PENDING -> proceedPendingPurchase(purchase)
            Purchase.PurchaseState.PURCHASED -> proceedPurchase(purchase)
            Purchase.PurchaseState.UNSPECIFIED_STATE -> reportPurchaseError(MRGSBillingError.createMrgsError(Purchase.PurchaseState.UNSPECIFIED_STATE, "proceedPurchase UNSPECIFIED_STATE"), getProductInfo(purchase.skus[0]))
            else -> {}
        }
    }

    /**
     * A pending purchase gets only a pending callback, with no receipt or server check. The store
     * reports it again once its state changes.
     */
    private fun proceedPendingPurchase(purchase: Purchase) {
        val sku = purchase.skus[0]
        val event = PurchaseDetails.fromPurchase(purchase)
        val product = findProduct(sku)
        val productItem = if (product.isPresent) product.get() else PlaceholderProduct(purchase.skus[0])
        val developerPayload = (developerPayloads.getDeveloperPayload(purchase.skus[0]).orElse("") as String?)!!
        postPendingPurchase(PurchaseEvent(purchase.skus[0], productItem, event, developerPayload))
    }

    /**
     * The main purchase path. It needs a cached product and writes the transaction data onto that
     * cached object. A transaction already recorded for the current user is delivered at once.
     * Otherwise the result is parked, and a receipt is queued for the server, at most one at a
     * time per SKU.
     */
    private fun proceedPurchase(purchase: Purchase) {
        MRGSLog.function()
        val productItem = findProduct(purchase.skus[0])
        if (!productItem.isPresent) {
            reportPurchaseError(MRGSBillingError.createMrgsError(3, "purchaseComplete failed, cause. Couldn't find product in cache."), getProductInfo(purchase.skus[0]))
            return
        }
        var inapp = productItem.get()
        val purchaseInfo = inapp!!.getOriginalJson()
        val purchaseData = purchase.originalJson
        val dataSignature = purchase.signature
        val developerPayload = (developerPayloads.getDeveloperPayload(purchase.skus[0]).orElse("") as String?)!!
        MRGSLog.vp("purchaseData = $purchaseData")
        MRGSLog.vp("dataSignature = $dataSignature")
        MRGSLog.vp("purchaseInfo = $purchaseInfo")
        MRGSLog.vp("payload = $developerPayload")
        MRGSMobTrackingDispatcher.dispatchPurchase(purchaseInfo, purchaseData, dataSignature)
        val event = PurchaseDetails.fromPurchase(purchase)
        // These writes change the shared cache entry, so getLoadedProducts and getProductInfo show
        // the latest transaction for the SKU.
        inapp.transactionId = event.transactionId
        inapp.originalJson = event.rawPurchaseResult
        inapp.purchaseToken = purchase.purchaseToken
        val optional: Optional<MRGSBankPurchaseResult> = Optional.of(PurchaseEvent(inapp.sku, inapp, event, developerPayload))
        // Already verified transactions are delivered without sending the receipt again
        if (transactionStore.hasRecentTransaction(event.transactionId, MRGSUsers.getInstance().currentUserIdOptional.orElse(""))) {
            postSuccessfulPurchase(optional)
        } else {
            // Parked before the receipt is sent, so the consume or acknowledge callback that
            // follows the server answer has a result to post.
            pendingPurchaseResult = optional
            // If a receipt for this SKU is already in flight, for example when a restore and a
            // live purchase both see it, nothing new is sent; onEvent or onError clears the entry.
            if (!pendingSkus.contains(purchase.skus[0])) {
                // The receipt is a JSON object holding the store signature under "signature" and
                // the purchase JSON under "data".
                val receiptStr = MRGSJson.stringWithMap(MRGSMap()
                    .addObject("signature", purchase.signature)
                    .addObject("data", purchase.originalJson))
                val billing_params = MRGSRequest.BankCheckReceipt(false)
                billing_params.setGooglePurchaseInfo(inapp.getOriginalJson(), purchase.originalJson, purchase.signature)
                // Micros are turned into units; for example, 4990000 micros in USD gives 4.99 USD.
                // Without a positive amount and a currency code, the formatted price string is
                // sent instead.
                if (inapp.getSkuDetails().priceAmountMicros > 0 && !MRGSStringUtils.isEmpty(inapp.getSkuDetails().priceCurrencyCode)) {
                    billing_params.setPrice(1e-6 * inapp.getSkuDetails().priceAmountMicros, inapp.getSkuDetails().priceCurrencyCode)
                } else {
                    billing_params.setPrice(inapp.price)
                }
                billing_params.setProductDescription(inapp.description)
                    .setProductTitle(inapp.title)
                    .setProductSku(inapp.sku)
                    .setTransactionReceipt(receiptStr)
                    .setTransactionId(inapp.transactionId)
                    .setDeveloperPayload(developerPayload)
                    .setQuantity(purchase.quantity)
                    .setBilling(billingName)
                if (inapp.type == "cons") {
                    // For "cons" products, the user id is the one kept with the SKU's payload,
                    // falling back to the current user. All other types use the current user, or
                    // "" when none is signed in.
                    val uid = developerPayloads.getPayloadUserId(purchase.skus[0]).orElse(MRGSUsers.getInstance().currentUserIdOptional.orElse(""))
                    billing_params.setUserId(uid)
                } else {
                    val uid = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
                    billing_params.setUserId(uid)
                }
                // A purchase with an empty orderId is flagged with setPromoFlag(true).
                if (MRGSStringUtils.isEmpty(purchase.orderId)) {
                    billing_params.setPromoFlag(true)
                }
                // A trial offer needs all three introductory fields to be non-empty; any empty one
                // makes it false.
                val isTrialOffer: Boolean = if (MRGSStringUtils.isEmpty(inapp.introductoryPrice) || MRGSStringUtils.isEmpty(inapp.introductoryPeriod) || MRGSStringUtils.isEmpty(inapp.introductoryPriceCycles)) {
                    false
                } else {
                    true
                }
                if (isTrialOffer) {
                    // Same micros conversion as the price; for example, 990000 gives 0.99 in the
                    // base price's currency code.
                    if (inapp.getSkuDetails().introductoryPriceAmountMicros > 0 && !MRGSStringUtils.isEmpty(inapp.getSkuDetails().priceCurrencyCode)) {
                        billing_params.addOfferPrice(1e-6 * inapp.getSkuDetails().introductoryPriceAmountMicros, inapp.getSkuDetails().priceCurrencyCode)
                    } else {
                        billing_params.addOfferPrice(inapp.getSkuDetails().introductoryPrice)
                    }

                }
                billing_params.setProductType(inapp.type)
                MRGSLog.d("billing params2Send = " + billing_params.build())
                // Marked before enqueueing, so a second purchase of the same SKU arriving
                // meanwhile is held back by the check above.
                pendingSkus.add(purchase.skus[0])
                // The server's answer comes back asynchronously through onEvent or onError.
                MRGSTransferManager.addToSendingBuffer(billing_params)
            }
        }
    }

    /**
     * An empty Optional posts nothing, which happens when no proceedPurchase has parked a result
     * yet.
     */
    private fun postSuccessfulPurchase(optional: Optional<MRGSBankPurchaseResult>) {
        if (!optional.isPresent) {
            return
        }
        val result = optional.get()
        postToUI(Runnable { deliverSuccessfulPurchase(result) })
    }

    /**
     * During a restore, each delivered result removes one queued purchase; for example, with three
     * restored purchases, the third delivery clears restoring and schedules
     * onTransactionsRestoreCompleted.
     */
    private fun deliverSuccessfulPurchase(result: MRGSBankPurchaseResult?) {
        if (delegate.isPresent) {
            delegate.get().onReceiveSuccessfulPurchase(result)
        }
        if (restoring) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoring = false
                scheduleRestoreCompletion()
            }
        }
    }

    private fun postPendingPurchase(result: MRGSBankPurchaseResult) {
        postToUI(Runnable { deliverPendingPurchase(result) })
    }

    /**
     * Pending results count toward restore completion the same way successes do.
     */
    private fun deliverPendingPurchase(result: MRGSBankPurchaseResult) {
        if (delegate.isPresent) {
            delegate.get().onReceivePendingPurchase(result)
        }
        if (restoring) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoring = false
                scheduleRestoreCompletion()
            }
        }
    }

    private fun postFailedPurchase(result: MRGSBankPurchaseResult) {
        postToUI(Runnable { deliverFailedPurchase(result) })
    }

    /**
     * Failures also count, so errors reported during a restore still move it toward completion.
     */
    private fun deliverFailedPurchase(result: MRGSBankPurchaseResult?) {
        if (delegate.isPresent) {
            delegate.get().onReceiveFailedPurchase(result)
        }
        if (restoring) {
            purchaseQueue.poll()
            if (purchaseQueue.isEmpty()) {
                restoring = false
                scheduleRestoreCompletion()
            }
        }
    }

    private fun postCancelledPurchase(result: MRGSBankPurchaseResult) {
        postToUI(Runnable { deliverCancelledPurchase(result) })
    }

    /**
     * Cancelled results don't touch the restore counters.
     */
    private fun deliverCancelledPurchase(result: MRGSBankPurchaseResult?) {
        if (delegate.isPresent) {
            delegate.get().onReceiveCancelledPurchase(result)
        }
    }

    /**
     * Posted as its own UI task, so the completion callback comes after the last result callback
     * already on the UI queue.
     */
    private fun scheduleRestoreCompletion() {
        postToUI(Runnable { notifyRestoreCompleted() })
    }

    private fun notifyRestoreCompleted() {
        if (delegate.isPresent) {
            delegate.get().onTransactionsRestoreCompleted()
        }
    }

    /**
     * Returns empty for a null SKU or one that isn't in the cache.
     */
    private fun findProduct(sku: String?): Optional<SkuDetailsProduct> {
        MRGSLog.function()
        return if (sku != null && productsBySku.containsKey(sku)) {
            val item = productsBySku[sku]
            MRGSLog.d("getProductInfoInternal item is: $item")
            Optional.ofNullable(item)
        } else {
            MRGSLog.d("getProductInfoInternal item is: null")
            Optional.empty()
        }
    }

    private fun isBillingReady(): Boolean {
        val available = connected && billingClient.isReady
        MRGSLog.d("isBillingAvailable: $available")
        return available
    }

    private fun connectToService() {
        MRGSLog.d(String.format("MRGSGoogleBilling connectToService: connected=%s connecting=%s", connected, connecting))
        // connecting is set before the connection is handed to the executor, so later calls skip
        // it until a setup or disconnect callback clears the flag.
        if (!connected && !connecting) {
            connecting = true
            Log.d("MRGSGoogleBilling", "startConnection")
            executor.execute { startBillingConnection() }
        }
    }

    /**
     * An exception from startConnection becomes an ERROR setup result, so connecting is cleared
     * and the queued tasks are still posted.
     */
    private fun startBillingConnection() {
        try {
            billingClient.startConnection(this)
        } catch (ex: Exception) {
            Log.e("MRGSGoogleBilling", "connection failed: $ex")
            var message = ex.message
            if (MRGSStringUtils.isEmpty(message)) {
                message = "Couldn\'t make the billing connection"
            }
            val result = BillingResult.newBuilder()
                .setResponseCode(BillingResponseCode.ERROR)
                .setDebugMessage(message!!)
                .build()
            this.onBillingSetupFinished(result)
        }
    }

    /**
     * Tasks always run on the UI thread, either now or after the next setup callback. When not
     * ready, this call also starts a connection.
     */
    fun runWhenConnected(task: Runnable) {
        if (isBillingReady()) {
            postToUI(task)
        } else {
            pendingTasks.add(task)
            connectToService()
        }
    }

    private fun loadProductDetails(productsRequest: MRGSBillingEntities.MRGSBankProductsRequest) {
        // The loader chains one SKU details query per product type and posts a single response or
        // failure at the end.
        SkuDetailsLoader(
            this,
            productsRequest,
            billingClient,
            object : SkuDetailsLoader.SkuDetailsCallback {}
        ).loadNext()
    }

    private fun queryPurchasesInBackground() {
        MRGSThreadUtil.invokeInBackground(Runnable { queryAllPurchases() })
    }

    private fun queryAllPurchases() {
        // Cleared first so purchases left from an earlier restore don't count toward this one.
        purchaseQueue.clear()
        val skuTypes = Arrays.asList(BillingClient.SkuType.INAPP, BillingClient.SkuType.SUBS)
        val restorer = PurchaseRestorer.create(
            billingClient,
            skuTypes
        )
        restorer.restorePurchases { purchases ->
            handleRestoredPurchases(
                purchases
            )
        }
    }

    private fun handleRestoredPurchases(purchases: List<Purchase>) {
        // Nothing was restored, so the restore ends here and the completion callback is still
        // sent.
        if (purchases.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty")
            restoring = false
            scheduleRestoreCompletion()
            return
        }
        // Every purchase is queued before any is handled, so the queue only empties after the last
        // result is delivered. PURCHASED entries deliver only after the server answer and the
        // consume or acknowledge step.
        purchaseQueue.addAll(purchases)
        for (purchase in purchaseQueue) {
            handlePurchase(purchase)
        }
    }

    /**
     * The request is recorded first, so cancel and error callbacks can name the SKU even when a
     * later check fails. The checks then run in order: cached product, current activity, signed-in
     * user and payload size. The payload is stored per SKU before the store flow is queued.
     */
    private fun startPurchase(request: MRGSBillingEntities.MRGSBankPurchaseRequest) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java).markBuyItemCalled()
        pendingPurchaseRequest = Optional.of(request)
        val activity = MRGService.getInstance().currentActivity
        val product = findProduct(request.productId)
        if (!product.isPresent) {
            reportPurchaseError(MRGSBillingError.createMrgsError(3, String.format("Invalid SKU: %s", request.productId)), PlaceholderProduct(request.productId))
            return
        }
        val productItem = product.get()
        if (activity == null) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1, "[MRGS] BuyItem: activity is null"), productItem)
            return
        }
        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!userIdOptional.isPresent) {
            reportPurchaseError(MRGSBillingError.createUserUnknownError(), productItem)
            return
        }
        val developerPayload = request.developerPayload.orElse(null as String?)
        // The limit is counted in UTF-8 bytes, not characters; for example, 128 Cyrillic letters
        // take 256 bytes and are rejected.
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), productItem)
            return
        }
        // Overwrites any earlier payload for the same SKU, and a null payload is stored as null.
        developerPayloads.putDeveloperPayload(request.productId, developerPayload)
        val task = Runnable { launchBillingFlow(productItem, request, userIdOptional, activity) }
        runWhenConnected(task)
    }

    /**
     * Both the new and the old SKU must be cached. The payload is set on the cached product object
     * rather than in developerPayloads, and the store work is handed to SubscriptionUpdater
     * through runWhenConnected.
     */
    private fun changePurchase(newSkuId: String, oldSkuId: String?, developerPayload: String?) {
        MRGSLog.function()
        val product = findProduct(newSkuId)
        val oldProduct = findProduct(oldSkuId)
        if (!product.isPresent || !oldProduct.isPresent) {
            reportPurchaseError(MRGSBillingError.createMrgsError(3, "Sku can not be null"), null)
            return
        }
        val productItem = product.get()
        val oldProductItem = oldProduct.get()
        productItem.developerPayload = developerPayload
        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1, "[MRGS] BuyItem: activity is null"), productItem)
            return
        }
        // Unlike startPurchase, the request is recorded only after the product and activity checks
        // pass.
        pendingPurchaseRequest = Optional.of(MRGSBillingEntities.MRGSBankPurchaseRequest(productItem.sku, productItem.developerPayload))
        val userIdOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!userIdOptional.isPresent) {
            reportPurchaseError(MRGSBillingError.createUserUnknownError(), productItem)
            return
        }
        if (developerPayload != null && developerPayload.toByteArray().size > 255) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1, "[MRGS] ChangeItem: developerPayload length exceeded (MAX 255)"), productItem)
            return
        }
        val task = SubscriptionUpdater(this, oldProductItem, productItem, activity)
        runWhenConnected(task)
    }

    private fun launchBillingFlow(product: SkuDetailsProduct, request: MRGSBillingEntities.MRGSBankPurchaseRequest, userIdOptional: Optional<String?>, activity: Activity) {
        BillingMetrics.onPurchaseStarted()
        val flowParams = BillingFlowParams.newBuilder()
            .setSkuDetails(product.getSkuDetails())
        var accountId = request.obfuscatedAccountId
        if (MRGSStringUtils.isEmpty(accountId)) {
            // get() is reached only after startPurchase has checked that a user id is present.
            accountId = if (MRGSStringUtils.isNotEmpty(userIdOptional.get())) MRGS.md5(userIdOptional.get()) else null
        }
        if (MRGSStringUtils.isNotEmpty(accountId)) {
            MRGSLog.vp("setObfuscatedAccountId: $accountId")
            flowParams.setObfuscatedAccountId(accountId!!)
        }
        if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(request.obfuscatedProfileId)) {
            MRGSLog.vp("setObfuscatedProfileId: " + request.obfuscatedProfileId)
            flowParams.setObfuscatedProfileId(request.obfuscatedProfileId)
        }
        val billingResult = billingClient.launchBillingFlow(activity, flowParams.build())
        if (billingResult.responseCode != BillingResponseCode.OK) {
            val debugMessage = billingResult.debugMessage
            val errorMessage: String = if (MRGSStringUtils.isNotEmpty(debugMessage)) {
                "launchBillingFlow with debugMessage: $debugMessage"
            } else {
                String.format(Locale.US, "launchBillingFlow with responseCode: %d", billingResult.responseCode)
            }
            reportPurchaseError(MRGSBillingError.createLegacyGoogleError(billingResult.responseCode, errorMessage), product)
        }
    }

    private fun queryPurchasesForProductInBackground(product: SkuDetailsProduct) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground(Runnable { queryPurchasesForProduct(product) })
    }

    private fun queryPurchasesForProduct(product: SkuDetailsProduct) {
        // Any type other than SUBS, including "cons", is queried as INAPP.
        val skuType = if (!product.type.equals(BillingClient.SkuType.SUBS)) BillingClient.SkuType.INAPP else BillingClient.SkuType.SUBS
        billingClient.queryPurchasesAsync(skuType) { billingResult, purchases ->
            acknowledgeMatchingPurchase(product, billingResult, purchases)
        }
    }

    /**
     * Finds the purchase whose first SKU matches. One already acknowledged is recorded and
     * delivered right away; otherwise it is acknowledged first and handled in onAcknowledgeResult.
     */
    private fun acknowledgeMatchingPurchase(product: SkuDetailsProduct, billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode != BillingResponseCode.OK) {
            reportPurchaseError(MRGSBillingError.createLegacyGoogleError(billingResult.responseCode, "queryPurchases with error: $billingResult"), product)
            return
        }
        val purchase = MRGSCollections.find(purchases, product.sku) { purchase: Purchase, sku: String ->
            purchaseHasSku(purchase, sku)
        }
        if (!purchase.isPresent) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1, "Couldn\'t find purchase."), product)
            return
        }
        val purchasedItem = purchase.get()
        // A missing orderId is stored as "" in the transaction record.
        val orderId: String = if (MRGSStringUtils.isNotEmpty(purchasedItem.orderId)) purchasedItem.orderId else ""
        val userId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")
        val record = TransactionRecord(orderId, userId!!)
        if (purchasedItem.isAcknowledged) {
            transactionStore.saveTransaction(record)
            postSuccessfulPurchase(pendingPurchaseResult)
            return
        }
        val acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(purchasedItem.purchaseToken)
            .build()
        billingClient.acknowledgePurchase(acknowledgeParams) { result ->
            onAcknowledgeResult(record, product, result)
        }
    }

    /**
     * The record is saved only on success, so a failed acknowledgement leaves the transaction
     * unrecorded and the next proceedPurchase sends a receipt again.
     */
    private fun onAcknowledgeResult(record: TransactionRecord, product: SkuDetailsProduct, billingResult: BillingResult) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            transactionStore.saveTransaction(record)
            postSuccessfulPurchase(pendingPurchaseResult)
            return
        }
        reportPurchaseError(MRGSBillingError.createLegacyGoogleError(billingResult.responseCode, "onAcknowledgePurchaseResponse with error: $billingResult"), product)
    }

    private fun queryInAppPurchasesInBackground(item: SkuDetailsProduct) {
        MRGSLog.function()
        MRGSThreadUtil.invokeInBackground(Runnable { queryInAppPurchases(item) })
    }

    private fun queryInAppPurchases(product: SkuDetailsProduct) {
        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP) { billingResult, purchases ->
            consumeMatchingPurchase(product, billingResult, purchases)
        }
    }

    /**
     * Consumes the matching INAPP purchase so it can be bought again. Unlike the acknowledge path,
     * no transaction record is saved here.
     */
    private fun consumeMatchingPurchase(product: SkuDetailsProduct, billingResult: BillingResult, purchases: List<Purchase>?) {
        if (billingResult.responseCode != BillingResponseCode.OK) {
            reportPurchaseError(MRGSBillingError.createLegacyGoogleError(billingResult.responseCode, "queryPurchases with debugMessage: $billingResult"), product)
            return
        }
        val purchase = MRGSCollections.find(purchases, product.sku) { purchase: Purchase, sku: String ->
            matchesSku(purchase, sku)
        }
        if (!purchase.isPresent) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1, "Couldn\'t find purchase."), product)
            return
        }
        val purchasedItem = purchase.get()
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(purchasedItem.purchaseToken)
            .build()
        billingClient.consumeAsync(consumeParams) { billing, purchaseToken ->
            onConsumeResult(product, billing, purchaseToken)
        }
    }

    /**
     * On success the parked result is delivered; any other code is reported as a legacy Google
     * error.
     */
    private fun onConsumeResult(product: SkuDetailsProduct, billingResult: BillingResult, purchaseToken: String?) {
        if (billingResult.responseCode == BillingResponseCode.OK) {
            postSuccessfulPurchase(pendingPurchaseResult)
            return
        }
        reportPurchaseError(MRGSBillingError.createLegacyGoogleError(billingResult.responseCode, "consumeAsync with error: $billingResult"), product)
    }

    /**
     * Only the first SKU of the purchase is compared.
     */
    private fun purchaseHasSku(purchase: Purchase, sku: String): Boolean {
        return purchase.skus[0] == sku
    }

    private fun matchesSku(purchase: Purchase, sku: String): Boolean {
        return purchase.skus[0] == sku
    }

    /**
     * The shared failure path: it logs the product, sends a report with the error text, and posts
     * a failed result. The payload is the one stored for the product's SKU, or "" when there is
     * none. Because delivery goes through deliverFailedPurchase, each call also counts toward a
     * running restore.
     */
    fun reportPurchaseError(error: MRGSBillingError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        PurchaseLog.logProduct("requestFail", "Answer from server " + error.errorText, product)
        PurchaseLog.getInstance().sendReport(error.errorText)
        val sku = if (product != null) product.sku else ""
        val event = PurchaseDetailsFactory.fromProduct(product)
        val payload = developerPayloads.getDeveloperPayload(if (product != null) product.sku else null)
        postFailedPurchase(PurchaseEvent(sku, product, event, error, payload.orElse("")))
    }

    /**
     * Runs at most two queries, INAPP then SUBS, one after another: each successful callback calls
     * loadNext again. Any failed query posts a products failure and stops, and nothing from that
     * request is added to the cache.
     */
    private class SkuDetailsLoader(private val owner: GoogleBilling, private val request: MRGSBillingEntities.MRGSBankProductsRequest, private val client: BillingClient, private val callback: SkuDetailsCallback) : SkuDetailsResponseListener {
        /**
         * Keeps the type the caller asked for, so a SKU requested as "cons" and queried as INAPP
         * still gets type "cons" and is later consumed in onEvent.
         */
        private val typesBySku = TreeMap<String, String?>()
        private val pendingRequests = LinkedList<MRGSPair<String, List<String>>>()
        private val results: MutableList<SkuDetailsProduct>

        /**
         * When no queries are left, all results enter the cache, and every requested SKU missing
         * from the results is listed as failed; for example, requesting a, b and c and receiving a
         * and c gives failedIds [b].
         */
        fun loadNext() {
            val nextRequest = pendingRequests.poll()
            if (nextRequest != null) {
                val skuDetailsParamsBuilder = SkuDetailsParams.newBuilder()
                skuDetailsParamsBuilder.setSkusList(nextRequest.second).setType(nextRequest.first)
                client.querySkuDetailsAsync(skuDetailsParamsBuilder.build(), this)
            } else {
                val processedSkus: MutableSet<String?> = HashSet()
                for (item in results) {
                    owner.addProduct(item)
                }
                val failedIds = LinkedList<String>()
                for (item in results) {
                    processedSkus.add(item.sku)
                }
                for (pair in request.items) {
                    if (!processedSkus.contains(pair.first)) {
                        failedIds.add(pair.first)
                    }
                }
                val response = ProductsResponse(results, failedIds)
                owner.postProductsResponse(response)
            }
        }

        override fun onSkuDetailsResponse(billingResult: BillingResult, skuDetailsList: List<SkuDetails>?) {
            if (billingResult.responseCode == BillingResponseCode.OK) {
                // An OK response is assumed to carry a non-null list.
                for (details in skuDetailsList!!) {
                    val item = SkuDetailsProduct.fromSkuDetails(details)
                    item.type = typesBySku[details.sku]
                    results.add(item)
                }
                loadNext()
            } else {
                val error = String.format(
                    Locale.US,
                    "Error loading skuDetails. Response code: %d",
                    billingResult.responseCode
                )
                MRGSLog.error(error)
                // The loader failure always uses code 1, and the store's response code appears
                // only in the message.
                val billingError = MRGSBillingError.createLegacyGoogleError(1, error)
                val response = ProductsResponse(billingError)
                owner.postProductsFailure(response)
            }
        }

        interface SkuDetailsCallback {}

        /**
         * Groups the requested SKUs by type. Anything that isn't SUBS goes into the INAPP query,
         * and that query is queued first.
         */
        init {
            results = ArrayList(request.items.size)
            val inApps: MutableList<String> = ArrayList()
            val subs: MutableList<String> = ArrayList()
            // Products are grouped by type because each SKU details query takes a single type
            for (pair in request.items) {
                typesBySku[pair.first] = pair.second
                if (BillingClient.SkuType.SUBS == pair.second) {
                    subs.add(pair.first)
                } else {
                    inApps.add(pair.first)
                }
            }
            if (inApps.size > 0) {
                pendingRequests.add(MRGSPair(BillingClient.SkuType.INAPP, inApps))
            }
            if (subs.size > 0) {
                pendingRequests.add(MRGSPair(BillingClient.SkuType.SUBS, subs))
            }
        }
    }
}
