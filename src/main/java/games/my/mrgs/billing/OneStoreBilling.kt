/*
 * Connects the MRGS billing front end to the ONEstore purchase client. Connection setup runs on a
 * single background executor, and requests made before the client is ready wait in a queue that
 * onSetupFinished drains. Loaded products go into a cache keyed by sku, and every later purchase,
 * failure and restore step looks products up there. A purchase from the store becomes a receipt
 * buffered for sending, and an onEvent success for that sku then consumes or acknowledges it
 * before the held result goes to the delegate. Restore feeds every owned purchase through the same
 * path and reports completion once its pending queue empties, and all delegate calls are posted to
 * the UI thread.
 */
package games.my.mrgs.billing

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.gaa.sdk.auth.GaaSignInClient
import com.gaa.sdk.auth.SignInResult
import com.gaa.sdk.iap.AcknowledgeParams
import com.gaa.sdk.iap.ConsumeParams
import com.gaa.sdk.iap.IapResult
import com.gaa.sdk.iap.ProductDetail
import com.gaa.sdk.iap.ProductDetailsParams
import com.gaa.sdk.iap.PurchaseClient
import com.gaa.sdk.iap.PurchaseClientStateListener
import com.gaa.sdk.iap.PurchaseData
import com.gaa.sdk.iap.PurchaseFlowParams
import com.gaa.sdk.iap.PurchasesUpdatedListener
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.billing.internal.BillingDiagnosticInfo
import games.my.mrgs.billing.internal.BillingEventListener
import games.my.mrgs.billing.internal.DeveloperPayloadStore
import games.my.mrgs.billing.internal.GaaProduct
import games.my.mrgs.billing.ProductDetailsCallback
import games.my.mrgs.billing.internal.PurchaseLog
import games.my.mrgs.billing.internal.PurchaseStore
import games.my.mrgs.billing.internal.TransactionRecord
import games.my.mrgs.internal.MRGSRequest
import games.my.mrgs.internal.MRGSTransferManager
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.utils.MRGSJson
import games.my.mrgs.utils.MRGSThreadUtil
import games.my.mrgs.utils.optional.Optional
import java.util.ArrayList
import java.util.Collections
import java.util.HashSet
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.Executors

// Delay before launching the ONEstore update or install flow
private const val UPDATE_ONE_STORE_TIMEOUT_MS: Long = 2500

/**
 * OneStore Billing Provider.
 */
class OneStoreBilling : MRGSBilling(), BillingConnectionListener,
    PurchasesUpdatedListener, BillingCallback, BillingEventListener, PurchaseClientStateListener {

    /**
     * Set from the setup result and cleared on disconnect. Together with billingClient.isReady it
     * decides isBillingReady. It is volatile because client callbacks write it while calling
     * threads read it.
     */
    @Volatile
    private var connected = false

    /**
     * True from connectToService until onSetupFinished or onServiceDisconnected, so connect
     * requests made while one attempt is in flight are dropped.
     */
    @Volatile
    private var connecting = false

    /**
     * Set when setup returns code 11 and the update or install flow is scheduled, and cleared in
     * handleUpdateResult. While it is set, connectToService returns at once, so reconnects wait
     * for the update outcome.
     */
    @Volatile
    private var updatingService = false

    /**
     * Stops restores from overlapping. It is set in restoreTransaction and cleared when the
     * restore query fails or returns an empty list, or when a delivered result empties
     * pendingPurchases.
     */
    @Volatile
    private var restoreRunning = false

    /**
     * When true, every products response delivered to the delegate is followed by a
     * restoreTransaction call.
     */
    private var autoRestore = false

    // Executor service
    private val executor = Executors.newSingleThreadExecutor()

    // Actions to process after initialisation
    private val pendingActions = ConcurrentLinkedQueue<Runnable>()

    // Purchases being processed during restore.
    private val pendingPurchases = ConcurrentLinkedQueue<PurchaseData>()

    // Products loaded from the store, by sku.
    private val products = ConcurrentHashMap<String, GaaProduct>()

    // Developer payload store
    private val payloads = DeveloperPayloadStore()

    // Client transactions store.
    private val transactionStore = PurchaseStore()

    // List of pending skus.
    private val pendingSkus = Collections.synchronizedList(ArrayList<String?>())

    // Delegate
    private var delegate: Optional<MRGSBillingDelegate> = Optional.empty<MRGSBillingDelegate>()

    // Current purchase request
    private var currentPurchaseRequest: Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> =
        Optional.empty()

    // Result of the purchase currently being verified.
    private var currentPurchaseResult: Optional<MRGSBillingEntities.MRGSBankPurchaseResult> =
        Optional.empty()

    /**
     * Filled by handleStoreInfo after setup or sign-in succeeds, and sent as marketCode in each
     * receipt. It keeps its initial value if the store info request fails or has not returned yet.
     */
    private var storeCode = ""

    /**
     * Built in init with this object as its purchases-updated listener, so the result of every
     * launched purchase flow arrives in onPurchasesUpdated.
     */
    private val billingClient: PurchaseClient

    /**
     * Used only by launchSignInFlow, which runs when setup returns code 10.
     */
    private val signInClient: GaaSignInClient

    /**
     * Both clients are built from the application context. No connection starts here; that waits
     * for the first connectToService call.
     */
    init {
        MRGSLog.d("OneStoreBilling init")
        val context = MRGService.getAppContext()
        billingClient = PurchaseClient
            .newBuilder(context)
            .setListener(this)
            .build()
        signInClient = GaaSignInClient.getClient(context)
    }

    /**
     * Launch update or install oneStore service flow
     */
    private fun launchUpdateOrInstallDelayed() {
        // The activity is read when the update is scheduled, not when the delayed runnable fires
        // 2500 ms later, and it is passed on even if it is null.
        val currentActivity = MRGService.getInstance().currentActivity
        Handler(Looper.getMainLooper()).postDelayed({
            launchUpdateOrInstallFlow(
                this,
                currentActivity
            )
        }, UPDATE_ONE_STORE_TIMEOUT_MS)
    }

    /**
     * If User was not logged in to ONEstore this method will launch authorization
     */
    private fun launchSignInFlow(activity: Activity) {
        // The sign-in result goes to handleSignInResult. On success that only requests store info;
        // it does not set connected or retry the connection.
        signInClient.launchSignInFlow(activity) {
            handleSignInResult(this, it)
        }
    }

    /**
     * Getting store code if needed
     */
    private fun requestStoreInfo() {
        // Asynchronous; handleStoreInfo stores the code only on success. Receipts built before the
        // reply arrives carry the previous storeCode value.
        billingClient.getStoreInfoAsync { result, storeCode ->
            handleStoreInfo(
                this,
                result,
                storeCode
            )
        }
    }

    override fun getBillingName(): String = BILLING_ONE_STORE

    /**
     * The context is ignored; the answer is the same readiness check used before every store call.
     */
    override fun isBillingAvailable(context: Context?): Boolean = isBillingReady()

    override fun isBillingAvailable(
        context: Context,
        availableCallback: MRGSBilling.MRGSBillingAvailableCallback?
    ) {
        // Reports the current availability to the callback
        availableCallback?.onAvailable(isBillingReady())
    }

    override fun autoRestoreTransactions(enabled: Boolean) {
        MRGSLog.d("OneStoreBilling autoRestoreTransactions is ${if (enabled) "enabled" else "disabled"}")
        // Takes effect at the next products response, which deliverProductsResponse follows with
        // restoreTransaction when the flag is set.
        autoRestore = enabled
    }

    override fun requestProductsInfo(productsRequest: MRGSBillingEntities.MRGSBankProductsRequest?) {
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java).markLoadProductsCalled()

        // An empty request is answered with error code 3 through the products error path, on the
        // UI thread, without contacting the store.
        if (productsRequest!!.isEmpty) {
            val error = MRGSBillingError.createMrgsError(
                3,
                "productsRequest with empty products"
            )
            val response = ProductsResponse(error)
            notifyProductsError(response)
            return
        }

        // loadProducts caches every product the store returns and reports requested skus missing
        // from the reply as failed.
        val task = Runnable { loadProducts(this, productsRequest) }
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(task)
        } else {
            pendingActions.add(task)
            // Client is not ready to perform request. Creating task to process
            // when client will become ready. And trying to establish connection.
            connectToService()
        }
    }

    override fun buyItem(sku: String?) {
        // Same as buying with an empty developer payload.
        buyItem(sku, "")
    }

    override fun buyItem(sku: String?, developerPayload: String?) {
        MRGSLog.function()
        // A null sku fails at once with error code 3 and no product attached.
        if (sku == null) {
            val error =
                MRGSBillingError.createMrgsError(3, "Sku can not be null")
            notifyPurchaseFailure(error, null)
        } else {
            buyItem(
                MRGSBillingEntities.MRGSBankPurchaseRequest(
                    sku,
                    developerPayload
                )
            )
        }
    }

    /**
     * Checks run in this order: request present, product cached, user known, activity present,
     * payload size. The first failing check is reported through notifyPurchaseFailure, and no
     * purchase flow is launched.
     */
    override fun buyItem(purchaseRequest: MRGSBillingEntities.MRGSBankPurchaseRequest?) {
        if (purchaseRequest == null) {
            val error =
                MRGSBillingError.createMrgsError(3, "MRGSBankPurchaseRequest can not be null")
            notifyPurchaseFailure(error, null)
            return
        }
        // Stored before any validation, so cancel and error handlers can still name the requested
        // sku even if this request fails below.
        currentPurchaseRequest = Optional.of(purchaseRequest)

        val skuId = purchaseRequest.productId
        // Only products already cached by requestProductsInfo can be bought. An unknown sku is
        // reported with a placeholder product that carries only the id.
        val product = findProduct(skuId).orElse(null)
        if (product == null) {
            val error =
                MRGSBillingError.createMrgsError(3, "Invalid SKU: $skuId")
            val productStub = PlaceholderProduct(skuId)
            notifyPurchaseFailure(error, productStub)
            return
        }

        // A current MRGS user id is required because it is passed to the store as the game user
        // id.
        val userOptional = MRGSUsers.getInstance().currentUserIdOptional
        if (!userOptional.isPresent) {
            val error = MRGSBillingError.createUserUnknownError()
            notifyPurchaseFailure(error, product)
            return
        }

        val activity = MRGService.getInstance().currentActivity
        if (activity == null) {
            val error = MRGSBillingError.createOneStoreError(
                1,
                "[MRGS] BuyItem: activity is null"
            )
            notifyPurchaseFailure(error, product)
            return
        }

        val payload = purchaseRequest.developerPayload.orElse(null)

        // The limit counts UTF-8 bytes, not characters. 255 ASCII characters pass, while 100
        // characters that take 3 bytes each make 300 bytes and are rejected.
        if (payload != null && payload.toByteArray(Charsets.UTF_8).size > 255) {
            // Developer payload limit
            val error = MRGSBillingError.createMrgsError(
                1,
                "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"
            )
            notifyPurchaseFailure(error, product)
            return
        }

        // saves developer payload to the local store
        payloads.putDeveloperPayload(product.sku, payload)

        // Quantity comes from the request, and the payload is passed even when null. The flow's
        // result comes back through onPurchasesUpdated, not as a return value.
        val purchaseFlowParams = PurchaseFlowParams.newBuilder()
            .setProductId(product.sku)
            .setProductType(product.productType)
            .setQuantity(purchaseRequest.quantity)
            .setDeveloperPayload(payload)
            .setGameUserId(userOptional.get())
            .build()

        MRGSLog.d("OneStoreBilling launch purchase flow.")
        //Launch purchase flow
        billingClient.launchPurchaseFlow(activity, purchaseFlowParams)
    }

    /**
     * Returns the products loaded from the store.
     * */
    override fun getLoadedProducts(): MutableList<MRGSBillingProduct> {
        MRGSLog.function()
        // Returns a new list, so later product loads do not change a list the caller already
        // holds.
        return ArrayList<MRGSBillingProduct>(products.values)
    }

    override fun getProductInfo(sku: String?): MRGSBillingProduct? {
        // Finds only products cached by an earlier successful product load; any other sku gives
        // null.
        return findProduct(sku).orElse(null)
    }

    override fun restoreTransaction() {
        // Returns after only logging when billing is not ready, no products are cached, or a
        // restore is already running. In every one of these cases no completion callback follows.
        MRGSLog.function()
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo::class.java).markRestoreTransactionsCalled()
        if (!isBillingReady()) {
            MRGSLog.d("OneStoreBilling is not available!")
            return
        }

        // Products must be cached first because processPurchase fails any restored purchase whose
        // product is not in the cache.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty")
            return
        }

        if (restoreRunning) {
            MRGSLog.d("restoreTransaction is already running")
            return
        }
        // Set before the task is run or queued, so a second call made meanwhile returns at the
        // check above.
        restoreRunning = true

        // queryAllPurchasesAsync moves to a background thread and queries purchases of every type.
        val task = Runnable { queryAllPurchasesAsync(this) }
        // Readiness is checked again here; the queued branch is taken only if the connection
        // dropped after the first check.
        if (isBillingReady()) {
            MRGSThreadUtil.runOnUiThread(task)
        } else {
            // It is not connected, the task will run after the connection is set up.
            // Store this task
            pendingActions.add(task)
            // Try to reconnect
            connectToService()
        }
    }

    override fun openSubscriptionManager(activity: Activity) {
        MRGSLog.function()
        billingClient.launchManageSubscription(activity, null)
    }

    override fun redeemPromoCode(promoCode: String?) {
        // This provider does not handle promo codes, and nothing is reported to the delegate.
        MRGSLog.function()
        MRGSLog.d("OneStoreBilling Not supported")
    }

    override fun setDelegate(newDelegate: MRGSBillingDelegate?) {
        MRGSLog.function()
        // Null clears the delegate. Every deliver method checks for presence first, so events that
        // arrive while no delegate is set are dropped.
        delegate = Optional.ofNullable(newDelegate)
    }

    override fun onBillingConnectionRequested() {
        MRGSLog.function()
        // External connection requests go through the same guards as internal ones.
        connectToService()
    }

    /**
     * Instructs billing client to connect.
     */
    private fun connectToService() {
        MRGSLog.d("OneStoreBilling connectToService: connected=$connected connecting=$connecting updatingService=$updatingService")
        if (connected || connecting || updatingService) {
            // Fail fast connection checking
            return
        }

        // Set before the hand-off to the executor, so a second call made before startConnection
        // runs is also dropped.
        connecting = true
        // Trying to connect in background
        MRGSLog.d("OneStoreBilling startConnection")
        // The connection starts on the single-thread executor. Its result comes back through
        // onSetupFinished, because this object is passed as the state listener.
        executor.execute { startBillingConnection(this) }
    }

    /**
     * Runs when setup ends, whatever the outcome. Code 0 requests store info, 10 starts sign-in
     * when an activity exists, 11 marks the service as updating and schedules the update flow, and
     * any other code is only logged.
     */
    override fun onSetupFinished(responseResult: IapResult) {
        connecting = false
        // connected follows isSuccess, so in the sign-in and update branches it stays false. Later
        // requests are then queued again and a new connection is attempted.
        connected = responseResult.isSuccess
        val responseCode = responseResult.responseCode
        when (responseCode) {
            0 -> {
                MRGSLog.d("OneStoreBilling onBillingSetupFinished")
                requestStoreInfo()
            }
            // Sign-in runs on the UI thread. Its success only fetches store info, so connected
            // stays false until another setup succeeds.
            10 -> {
                MRGSLog.d("OneStoreBilling start user sign in.")
                val currentActivity = MRGService.getInstance().currentActivity
                if (currentActivity != null) {
                    MRGSThreadUtil.runOnUiThread {
                        launchSignInFlow(currentActivity)
                    }
                } else {
                    MRGSLog.d("Current activity is null can't launch sign in flow!")
                }
            }
            11 -> {
                // Blocks connectToService until handleUpdateResult clears the flag.
                updatingService = true
                launchUpdateOrInstallDelayed()
            }
            else -> {
                MRGSLog.d(
                    "OneStoreBilling can not connect to billing service, responseCode: "
                            + responseResult.responseCode + ", message: " + responseResult.message
                )
            }
        }

        // Processing pending tasks
        val tasks = LinkedList(pendingActions)
        // The queue is copied and cleared before the tasks run, so tasks added while these run
        // wait for the next setup. The queued tasks run whatever the setup outcome was.
        pendingActions.clear()
        while (!tasks.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(tasks.poll())
        }
    }

    override fun onServiceDisconnected() {
        // Only clears the flags. Reconnection waits for the next connectToService caller, such as
        // onActivityStop or a newly queued request.
        MRGSLog.d("OneStoreBilling onBillingServiceDisconnected")
        connecting = false
        connected = false
    }

    /**
     * Queries purchases and acknowledge them if needed.
     */
    private fun queryItemForAcknowledge(item: Optional<GaaProduct>) {
        // Queries purchases of the product's own type. The list goes to
        // acknowledgeQueriedPurchases, which acknowledges only entries that match this sku.
        billingClient.queryPurchasesAsync(item.get().productType) { result, list ->
            acknowledgeQueriedPurchases(this, item, result, list)
        }
    }

    /**
     * Removes the sku from pendingSkus so a later purchase of it can send a receipt again. When no
     * cached product is found, the whole pending list is cleared. A missing sku falls back to the
     * current request's product id.
     */
    override fun onError(errorCode: Int, message: String?, sku: String?, mrgsMap: MRGSMap?) {
        // Trying to find product, sku can be null here
        val productId = sku ?: currentPurchaseRequest.get().productId
        val optionalProduct = findProduct(productId ?: "")
        if (optionalProduct.isPresent) {
            pendingSkus.remove(optionalProduct.get().sku)
        } else {
            pendingSkus.clear()
        }
        val billingProduct = if (optionalProduct.isPresent) optionalProduct.get() else null
        val error = MRGSBillingError.createMrgsError(errorCode, message)
        notifyPurchaseFailure(error, billingProduct)
    }

    /**
     * Success event for a sku. The sku leaves pendingSkus, and the product type picks the next
     * step: products of type "cons" are consumed in the background, all others are acknowledged.
     */
    override fun onEvent(tag: String?, productId: String?, params: MRGSMap?) {
        MRGSLog.function(true)
        MRGSLog.d("OneStoreBilling requestSuccess answer: $tag")
        val skuInfo = findProduct(productId)
        if (!skuInfo.isPresent) {
            val error =
                MRGSBillingError.createMrgsError(3, "Unknown sku: $productId")
            // The sku cannot be matched to a cached product, so every pending sku is cleared and
            // the failure is reported with a placeholder product.
            pendingSkus.clear()
            notifyPurchaseFailure(error, PlaceholderProduct(productId))
            return
        }
        pendingSkus.remove(productId)
        if ("cons" == skuInfo.get().type) {
            consumeItemInBackground(skuInfo)
        } else {
            queryItemForAcknowledge(skuInfo)
        }
    }

    /**
     * Receives the result of launchPurchaseFlow. Success hands the purchases to background
     * processing, code 1 is reported as a cancel, and any other code goes to
     * proceedPurchasesError.
     */
    override fun onPurchasesUpdated(iapResult: IapResult, purchaseList: List<PurchaseData>?) {
        when {
            iapResult.isSuccess -> {
                BillingMetrics.onPurchased()
                // A success with a null list records the metric but reports nothing to the
                // delegate.
                if (purchaseList != null) {
                    handlePurchaseUpdate(purchaseList)
                }
            }
            iapResult.responseCode == 1 -> {
                BillingMetrics.onPurchaseCanceled()
                MRGSLog.function()
                val error: MRGSBillingError =
                    MRGSBillingError.createMrgsError(0, "User canceled purchase")
                // Starts with an empty id and a placeholder product, so a cancel with no stored
                // request still reaches the delegate.
                val purchaseResponse: PurchaseEvent = PurchaseEvent("", PlaceholderProduct(""), error, null)
                if (currentPurchaseRequest.isPresent) {
                    val skuName = currentPurchaseRequest.get().productId
                    purchaseResponse.productId = skuName
                    // Uses the cached product when there is one, so the delegate gets full
                    // details; otherwise a placeholder with the requested id.
                    var target: PlaceholderProduct? = findProduct(skuName).orElse(null)
                    if (target == null) {
                        target = PlaceholderProduct(skuName)
                    }
                    purchaseResponse.purchaseItem = target
                    purchaseResponse.developerPayload = currentPurchaseRequest.get().developerPayload.orElse(null)
                } else {
                    MRGSLog.d("User canceled purchase, but currentPurchaseRequest not present")
                }

                notifyCancelledPurchase(purchaseResponse)
            }
            else -> {
                BillingMetrics.onPurchaseFailed()
                var message = iapResult.message
                // For code 10 the store's message is replaced with the same sign-in text that
                // product loading uses for that code.
                if (iapResult.responseCode == 10) {
                    message = "User is not logged in to the ONEstore. Please login to store!"
                }

                val purchaseListOptional: Optional<List<PurchaseData>> = Optional.ofNullable(purchaseList)

                proceedPurchasesError(this, iapResult.responseCode, purchaseListOptional, message)
            }
        }
    }

    private fun handlePurchaseUpdate(purchases: List<PurchaseData>) {
        MRGSLog.function()
        // Copied before the hand-off, so the background loop works on its own list.
        val purchaseCopy = LinkedList(purchases)
        MRGSThreadUtil.invokeInBackground { processPurchaseCopy(purchaseCopy, this) }
    }

    /**
     * Validates one purchase and sends its receipt. A state other than 0 or an uncached product
     * fails it. A transaction already saved for this user is reported as a success at once.
     * Otherwise the result is held in currentPurchaseResult and, unless the sku is already
     * pending, a receipt is queued.
     */
    private fun processPurchase(purchase: PurchaseData) {
        MRGSLog.function()
        val purchaseState = purchase.purchaseState
        if (purchaseState != 0) {
            val error = MRGSBillingError.createOneStoreError(
                0,
                "proceedPurchase state: " + purchase.purchaseState
            )
            val product = findProduct(purchase.productId).orElse(null)
            notifyPurchaseFailure(error, product ?: PlaceholderProduct(purchase.productId))
            return
        }

        MRGSLog.function()

        val productId = purchase.productId
        val productGaaOptional = findProduct(productId)
        if (!productGaaOptional.isPresent) {
            val error =
                MRGSBillingError.createMrgsError(3, "OneStoreBilling purchaseComplete failed, cause. Couldn't find product in cache.")
            val product = findProduct(productId).orElse(null)
            notifyPurchaseFailure(error, product)
            return
        }

        val gaaProduct = productGaaOptional.get()
        val productInfo = gaaProduct.originalJson
        // The payload buyItem stored for this sku, or empty when none was stored.
        val developerPayload = payloads.getDeveloperPayload(productId).orElse("")
        val purchaseInfo = purchase.originalJson
        val signature = purchase.signature

        // Print debug information
        MRGSLog.vp("purchaseInfo = $purchaseInfo")
        MRGSLog.vp("dataSignature = $signature")
        MRGSLog.vp("productInfo = $productInfo")
        MRGSLog.vp("payload = $developerPayload")

        val details = PurchaseDetails()
        details.setTransactionId(purchase.orderId)
        details.setRawPurchaseResult(purchaseInfo)
        details.setSignature(signature)
        details.setQuantity(purchase.quantity)

        val successfulPurchase: Optional<MRGSBillingEntities.MRGSBankPurchaseResult> =
            Optional.of(
                PurchaseEvent(
                    productId,
                    gaaProduct, details, developerPayload
                )
            )

        // Used both for the recent-transaction check and as the receipt's user id.
        val currentUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")

        // Checks transaction in the store
        if (transactionStore.hasRecentTransaction(details.getTransactionId(), currentUserId)) {
            // Transaction was already acknowledged, sends notification
            notifySuccessfulPurchase(successfulPurchase)
            // A known transaction gets no new receipt and is not consumed or acknowledged again.
            return
        } else {
            // Transaction not found, saving it
            currentPurchaseResult = successfulPurchase
        }

        // A sku already in pendingSkus has a receipt in flight, so a second one is not sent. The
        // entry is removed by onEvent or onError. currentPurchaseResult was already replaced above
        // before this return.
        if (pendingSkus.contains(purchase.productId)) {
            // Already exists, no need to send it the second time
            return
        }

        // Whatever handleStoreInfo last stored; it is unchanged if store info has not arrived.
        val marketCode = storeCode
        val purchaseJson = MRGSMap()
            .addObject("signature", purchase.signature)
            .addObject("data", purchase.originalJson)
            .addObject("marketCode", marketCode)
        val json = MRGSJson.stringWithMap(purchaseJson)

        val receipt = MRGSRequest.BankCheckReceipt(false)
        // Positive micros with a currency code are converted to units: 1990000 micros times
        // 0.000001 gives 1.99 in that currency. With zero or negative micros, or an empty
        // currency, the product's price value is sent instead.
        val productPriceMicros = gaaProduct.getPriceMicros().toLong()
        if (productPriceMicros > 0) {
            val currencyCode = gaaProduct.currency
            if (currencyCode.isNotEmpty()) {
                // Currency code was provided
                receipt.setPrice(productPriceMicros * 0.000001, currencyCode)
            } else {
                receipt.setPrice(gaaProduct.price)
            }
        } else {
            receipt.setPrice(gaaProduct.price)
        }
        receipt
            .setProductTitle(gaaProduct.title)
            .setProductSku(gaaProduct.sku)
            .setTransactionReceipt(json)
            .setDeveloperPayload(developerPayload)
            .setTransactionId(purchase.orderId)
            .setQuantity(purchase.quantity)
            .setBilling("onestore")

        if ("cons" == gaaProduct.type) {
            // Consumable product uses the user id saved with the payload, if it is present in the payload store.
            receipt.setUserId(
                payloads
                    .getPayloadUserId(gaaProduct.sku)
                    .orElse(currentUserId)
            )
        } else {
            // Setting current user id
            receipt.setUserId(currentUserId)
        }

        receipt.setProductType(gaaProduct.type)
        // The raw micros and currency are sent as well, next to the converted price.
        receipt.setOneStorePurchaseInfo(
            purchase.productId,
            purchase.orderId,
            gaaProduct.type,
            gaaProduct.getPriceMicros().toLong(),
            gaaProduct.currency
        )

        // Save pending skus
        MRGSLog.vp("billing params2Send = " + receipt.build())
        // Added before sending, so further purchases of this sku in the same batch or restore
        // return at the pending check instead of sending a duplicate receipt.
        pendingSkus.add(gaaProduct.sku)
        // Buffered for sending. The purchase is consumed or acknowledged only after an onEvent for
        // this sku arrives.
        MRGSTransferManager.addToSendingBuffer(receipt)
        MRGSLog.d("Product info was send")
    }

    /**
     * Reports a failure for every purchase in the response,
     * or for the current purchase request if there are none.
     */
    private fun proceedPurchasesError(
        billing: OneStoreBilling,
        responceCode: Int,
        purchaseResponce: Optional<List<PurchaseData>>,
        error: String
    ) {
        // Each purchase in the list gets its own failure carrying the response code. With no list,
        // the current request's sku is used, and a placeholder product stands in when that sku is
        // not cached.
        MRGSLog.function()
        MRGSLog.error("proceedPurchasesError: $error")
        if (purchaseResponce.isPresent) {
            for (purchase in purchaseResponce.get()) {
                val billingError =
                    MRGSBillingError.createOneStoreError(responceCode, error)
                val productGaa = billing.findProduct(purchase.productId)
                val product: MRGSBillingProduct =
                    if (productGaa.isPresent) productGaa.get() else PlaceholderProduct(
                        purchase.productId
                    )
                notifyPurchaseFailure(billingError, product)
            }
        } else {
            // Desired SKU.
            val skuId = if (currentPurchaseRequest.isPresent)
                currentPurchaseRequest.get().productId
            else
                ""
            val productGaa = billing.findProduct(skuId)
            val product: MRGSBillingProduct =
                if (productGaa.isPresent) productGaa.get() else PlaceholderProduct(skuId)
            val billingError = MRGSBillingError.createOneStoreError(responceCode, error)
            notifyPurchaseFailure(billingError, product)
        }
    }

    private fun consumeItemInBackground(skuInfo: Optional<GaaProduct>) {
        MRGSLog.function()
        // The query runs on a background thread, and the consume result comes back in
        // handleConsumeResult.
        MRGSThreadUtil.invokeInBackground { queryItemForConsume(this, skuInfo) }
    }

    /**
     * Called for each queried purchase that matches the sku. A null purchase fails with code 1.
     */
    private fun consumePurchase(skuInfo: GaaProduct, purchase: PurchaseData?) {
        // We will consume purchase here
        if (purchase == null) {
            val error = MRGSBillingError.createOneStoreError(
                1,
                "OneStoreBilling consume purchase data is null"
            )
            notifyPurchaseFailure(error, skuInfo)
            return
        }
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseData(purchase)
            .build()
        billingClient.consumeAsync(consumeParams) { result, data ->
            handleConsumeResult(
                this,
                skuInfo,
                result,
                data
            )
        }
    }

    /**
     * An already-acknowledged purchase is only recorded and reported. Any other purchase is
     * acknowledged first and recorded in handleAcknowledgeResult on success. The record of order
     * id and user is what hasRecentTransaction in processPurchase later finds.
     */
    private fun acknowledgePurchase(skuInfo: GaaProduct, purchase: PurchaseData?) {
        // Acknowledging purchase here
        if (purchase == null) {
            val error = MRGSBillingError.createOneStoreError(
                1,
                "OneStoreBilling acknowledge purchase data is null"
            )
            notifyPurchaseFailure(error, skuInfo)
            return
        }

        val orderId = purchase.orderId ?: ""
        val currentUserId = MRGSUsers.getInstance().currentUserIdOptional.orElse("")

        val transaction = TransactionRecord(orderId, currentUserId)

        if (purchase.isAcknowledged) {
            transactionStore.saveTransaction(transaction)
            // Reports currentPurchaseResult, the last result that processPurchase stored, not a
            // result built from this purchase.
            notifySuccessfulPurchase(currentPurchaseResult)
        } else {
            val params = AcknowledgeParams.newBuilder()
                .setPurchaseData(purchase).build()
            billingClient.acknowledgeAsync(params) { result, data ->
                handleAcknowledgeResult(
                    this,
                    skuInfo,
                    transaction,
                    result,
                    data
                )
            }
        }
    }

    override fun onActivityStart() {
        MRGSLog.function()
    }

    /**
     * Each activity stop triggers a connect attempt. connectToService returns at once when the
     * client is already connected, connecting or updating.
     */
    override fun onActivityStop() {
        // Trying to reconnect
        connectToService()
    }

    private fun isBillingReady(): Boolean {
        // Requires both the connected flag set by onSetupFinished and the client's own ready
        // state.
        val ready = connected && billingClient.isReady
        MRGSLog.d("isBillingAvailable: $ready")
        return ready
    }

    private fun addProductToCache(item: GaaProduct) {
        MRGSLog.function()
        MRGSLog.d("add item sku: " + item.sku + "; item: " + item)
        // Keyed by sku, so reloading a product replaces its earlier entry.
        products[item.sku] = item
        MRGSLog.d("size: " + products.size)
    }

    private fun findProduct(skuToCompare: String?): Optional<GaaProduct> {
        MRGSLog.function()
        var item: GaaProduct? = null
        // A null or uncached sku gives an empty result. Callers then use a placeholder product or
        // report an error.
        if (skuToCompare != null && products.containsKey(skuToCompare)) {
            item = products[skuToCompare]
            MRGSLog.d("getProductInfoInternal item is: $item")
            return Optional.ofNullable(item)
        }
        MRGSLog.d("getProductInfoInternal item is null")
        return Optional.empty()
    }

    private fun notifyCancelledPurchase(productResponseInfo: PurchaseEvent) {
        MRGSThreadUtil.runOnUiThread { deliverCancelledPurchase(this, productResponseInfo) }
    }

    private fun notifyFailedPurchase(productResponseInfo: PurchaseEvent) {
        MRGSThreadUtil.runOnUiThread { deliverFailedPurchase(this, productResponseInfo) }
    }

    private fun notifySuccessfulPurchase(
        successfulPurchase: Optional<MRGSBillingEntities.MRGSBankPurchaseResult>
    ) {
        // An empty result is skipped without any callback.
        if (!successfulPurchase.isPresent) {
            // Don't have successful purchase information
            return
        }

        val result: MRGSBillingEntities.MRGSBankPurchaseResult = successfulPurchase.get()
        MRGSThreadUtil.runOnUiThread { deliverSuccessfulPurchase(this, result) }
    }

    private fun notifyRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread { deliverRestoreCompleted(this) }
    }

    private fun notifyProductsError(response: ProductsResponse) {
        MRGSThreadUtil.runOnUiThread { deliverProductsError(this, response) }
    }

    private fun notifyProductsResponse(response: ProductsResponse) {
        MRGSThreadUtil.runOnUiThread { deliverProductsResponse(this, response) }
    }

    /**
     * Logs and reports the error, then builds a failure event from the product's sku, details
     * derived from the product and the payload stored for that sku. A null product gives an empty
     * sku and no product.
     */
    private fun notifyPurchaseFailure(error: MRGSBillingError, product: MRGSBillingProduct?) {
        MRGSLog.function(true)
        PurchaseLog.logProduct(
            "requestFail",
            "Answer from server " + error.errorText,
            product
        )

        PurchaseLog.getInstance().sendReport(error.errorText)

        val productSku = product?.sku ?: ""
        val details = PurchaseDetailsFactory.fromProduct(product)
        val payload = payloads.getDeveloperPayload(product?.sku).orElse("")

        val response = PurchaseEvent(productSku, product, details, error, payload)
        notifyFailedPurchase(response)
    }

    /**
     * Loads product details from the store.
     */
    private class ProductDetailsLoader(private val billingClient: PurchaseClient, request: MRGSBillingEntities.MRGSBankProductsRequest) {
        /**
         * Ids in request order. A duplicated id appears twice here, while requestedTypes keeps a
         * single entry for it.
         */
        private val productIds: MutableList<String> = ArrayList()
        /**
         * The type the caller asked for, by product id; handleProductDetails passes it into each
         * GaaProduct.
         */
        val requestedTypes = HashMap<String, String>()
        /**
         * Filled by handleProductDetails and handed to the callback as the loaded list.
         */
        val products: MutableList<GaaProduct>

        init {
            this.products = ArrayList(request.items.size)
            for (item in request.items) {
                productIds.add(item.first)
                requestedTypes[item.first] = item.second
            }
        }

        /**
         * Asks the store for all product types in one query; the requested type per id is attached
         * to each product afterwards.
         */
        fun loadProductDetails(callback: ProductDetailsCallback<List<GaaProduct>>) {
            val params = ProductDetailsParams.newBuilder()
                .setProductIdList(productIds)
                .setProductType("all")
                .build()
            billingClient.queryProductDetailsAsync(params) { result, resultList ->
                handleProductDetails(
                    callback,
                    this,
                    result,
                    resultList
                )
            }
        }

    }

    companion object {
        private fun startBillingConnection(billing: OneStoreBilling) {
            // Runs on the executor thread. The outcome arrives in onSetupFinished, because the
            // billing object is also the state listener.
            billing.billingClient.startConnection(billing)
        }

        private fun queryAllPurchasesAsync(billing: OneStoreBilling) {
            MRGSThreadUtil.invokeInBackground { queryAllPurchases(billing) }
        }

        private fun queryAllPurchases(billing: OneStoreBilling) {
            // Cleared before the query, so leftovers from an earlier restore do not count toward
            // this restore's completion.
            billing.pendingPurchases.clear()
            billing.billingClient.queryPurchasesAsync("all") { result, list ->
                handleRestoreQuery(
                    billing,
                    result,
                    list
                )
            }
        }

        /**
         * Loads product details from the store and notifies the delegate.
         *
         * @param request - contains all sku names
         * */
        private fun loadProducts(billing: OneStoreBilling, request: MRGSBillingEntities.MRGSBankProductsRequest) {
            // Success caches each product and reports the missing ids as failed; a store failure
            // goes to the products error path.
            ProductDetailsLoader(billing.billingClient, request).loadProductDetails(object :
                ProductDetailsCallback<List<GaaProduct>> {
                override fun onSuccess(resultProductList: List<GaaProduct>) {
                    // Every requested id absent from the reply is reported as failed: request a, b
                    // and c with reply a and c gives failed [b].
                    val failed: MutableList<String?> = LinkedList()
                    val received = HashSet<String?>()

                    for (product in resultProductList) {
                        // Caching loaded product
                        billing.addProductToCache(product)
                        // All products what was successfully received.
                        received.add(product.sku)
                    }
                    // Searching sku what was not received in request items.
                    for (item in request.items) {
                        if (!received.contains(item.first)) {
                            failed.add(item.first)
                        }
                    }

                    val targetResponse: ProductsResponse = ProductsResponse(resultProductList, failed)
                    // Products are cached before the response is delivered, so the delegate can
                    // buy any of them as soon as it is notified.
                    billing.notifyProductsResponse(targetResponse)
                }

                override fun onError(error: MRGSBillingError) {
                    val response: ProductsResponse = ProductsResponse(error)
                    billing.notifyProductsError(response)
                }
            })
        }

        /**
         * Queries purchases to consume them.
         */
        private fun queryItemForConsume(billing: OneStoreBilling, gaaProductOptional: Optional<GaaProduct>) {
            // Only purchases of type "inapp" are queried for consumption.
            billing.billingClient.queryPurchasesAsync("inapp") { result, list ->
                consumeQueriedPurchases(
                    billing,
                    gaaProductOptional,
                    result,
                    list
                )
            }
        }

        /**
         * A failed query is reported as code 1 with the store's code and message. On success,
         * every purchase in the list whose product id equals the sku is consumed. If none match,
         * no further callback is made.
         */
        private fun consumeQueriedPurchases(
            billing: OneStoreBilling,
            gaaProductOptional: Optional<GaaProduct>,
            result: IapResult,
            list: List<PurchaseData>
        ) {
            if (result.isFailure) {
                val error = MRGSBillingError.createOneStoreError(
                    1,
                    "OneStoreBilling query purchases is failure: storeCode - " + result.responseCode + " message - " + result.message
                )
                billing.notifyPurchaseFailure(error, gaaProductOptional.get())
            } else if (result.isSuccess) {
                // Only the purchase of this product is consumed.
                for (purchase in list) {
                    if (purchase.productId == gaaProductOptional.get().sku) {
                        billing.consumePurchase(gaaProductOptional.get(), purchase)
                    }
                }
            }
        }

        /**
         * On success the held currentPurchaseResult goes to the delegate. On failure the store's
         * own code and message are reported for this product.
         */
        private fun handleConsumeResult(
            billing: OneStoreBilling,
            skuInfo: GaaProduct,
            result: IapResult,
            data: PurchaseData?
        ) {
            if (result.isFailure) {
                val error = MRGSBillingError.createOneStoreError(result.responseCode, result.message)
                billing.notifyPurchaseFailure(error, skuInfo)
            } else if (result.isSuccess) {
                MRGSLog.vp("OneStoreBilling consumeOwnedPurchase success")
                billing.notifySuccessfulPurchase(billing.currentPurchaseResult)
            }
        }

        /**
         * Acknowledging mirrors consumeQueriedPurchases: a failed query reports code 1, and a
         * success acknowledges each purchase whose id matches the sku.
         */
        private fun acknowledgeQueriedPurchases(
            billing: OneStoreBilling,
            skuInfo: Optional<GaaProduct>,
            result: IapResult,
            list: List<PurchaseData>
        ) {
            if (result.isFailure) {
                val error = MRGSBillingError.createOneStoreError(
                    1,
                    "OneStoreBilling query purchases is failure: storeCode - " + result.responseCode + " message - " + result.message
                )
                billing.notifyPurchaseFailure(error, skuInfo.get())
            } else if (result.isSuccess) {
                // Only the purchase of this product is acknowledged.
                for (purchase in list) {
                    if (purchase.productId == skuInfo.get().sku) {
                        billing.acknowledgePurchase(skuInfo.get(), purchase)
                    }
                }
            }
        }

        /**
         * Only a successful acknowledge saves the transaction record, so a failed one leaves the
         * purchase open to be checked again by a later processPurchase.
         */
        private fun handleAcknowledgeResult(
            billing: OneStoreBilling,
            skuInfo: GaaProduct,
            transaction: TransactionRecord,
            result: IapResult,
            data: PurchaseData?
        ) {
            val message: String
            if (result.isFailure) {
                // Handle failure
                message = ("OneStoreBilling acknowledge async is failure: storeCode - "
                        + result.responseCode + " message - " + result.message)
                val error = MRGSBillingError.createOneStoreError(
                    1,
                    message
                )
                billing.notifyPurchaseFailure(error, skuInfo)
            } else if (result.isSuccess) {
                // Handle successful acknowledge
                billing.transactionStore.saveTransaction(transaction)
                billing.notifySuccessfulPurchase(billing.currentPurchaseResult)
            }
        }

        /**
         * Runs on a background thread and processes the purchases one after another in list order.
         */
        private fun processPurchaseCopy(purchaseCopy: LinkedList<PurchaseData>, billing: OneStoreBilling) {
            for (purchase in purchaseCopy) {
                billing.processPurchase(purchase)
            }
        }

        /**
         * During a restore, each delivered result, failed or successful, removes one entry from
         * pendingPurchases, and the delivery that empties the queue ends the restore. With three
         * restored purchases, the third delivery empties the queue and reports completion.
         */
        private fun deliverFailedPurchase(
            billing: OneStoreBilling,
            productResponseInfo: MRGSBillingEntities.MRGSBankPurchaseResult
        ) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveFailedPurchase(productResponseInfo)
            }
            if (billing.restoreRunning) {
                // Restore procedure in progress.
                // Removing this purchase as processed.
                billing.pendingPurchases.poll()
                if (billing.pendingPurchases.isEmpty()) { // No more purchases left
                    billing.restoreRunning = false
                    billing.notifyRestoreCompleted()
                }
            }
        }

        /**
         * Same restore bookkeeping as deliverFailedPurchase, after the delegate receives the
         * successful result.
         */
        private fun deliverSuccessfulPurchase(
            billing: OneStoreBilling,
            result: MRGSBillingEntities.MRGSBankPurchaseResult
        ) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveSuccessfulPurchase(result)
            }
            if (billing.restoreRunning) {
                // Restore procedure in progress.
                // Removing this purchase as processed.
                billing.pendingPurchases.poll()
                if (billing.pendingPurchases.isEmpty()) { // No more purchases left
                    billing.restoreRunning = false
                    billing.notifyRestoreCompleted()
                }
            }
        }

        /**
         * Only store info is requested after a successful sign-in; setup is not repeated here.
         */
        private fun handleSignInResult(billing: OneStoreBilling, result: SignInResult) {
            if (result.isSuccessful) {
                billing.requestStoreInfo()
            } else {
                MRGSLog.d("OneStoreBilling user not logged in in ONEstore!")
            }
        }

        /**
         * The activity may be null when none was current at scheduling time.
         */
        private fun launchUpdateOrInstallFlow(billing: OneStoreBilling, activity: Activity?) {
            MRGSLog.d("OneStoreBilling launch update or install oneStore services.")
            billing.billingClient.launchUpdateOrInstallFlow(activity) { result ->
                handleUpdateResult(
                    billing,
                    result
                )
            }
        }

        /**
         * updatingService is cleared first so connectToService can run. Success reconnects;
         * failure ends the client's connection.
         */
        private fun handleUpdateResult(billing: OneStoreBilling, result: IapResult) {
            billing.updatingService = false
            if (result.isSuccess) {
                MRGSLog.d("OneStoreBilling updating success.")
                // Reconnecting after the update
                billing.connectToService()
            } else {
                MRGSLog.d(
                    "OneStoreBilling can not update or install oneStore services, responseCode: "
                            + result.responseCode + ", message: " + result.message
                )
                billing.billingClient.endConnection()
            }
        }

        /**
         * A failed store info request leaves the earlier storeCode unchanged.
         */
        private fun handleStoreInfo(billing: OneStoreBilling, result: IapResult, storeCode: String) {
            if (result.isSuccess) {
                MRGSLog.d("OneStoreBilling store code: $storeCode")
                billing.storeCode = storeCode
            } else {
                MRGSLog.d(
                    "OneStoreBilling can't get store code, responseCode: "
                            + result.responseCode + ", " + result.message
                )
            }
        }

        private fun deliverProductsError(
            billing: OneStoreBilling,
            response: MRGSBillingEntities.MRGSBankProductsResponse
        ) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveProductsError(response)
            }
        }

        private fun deliverCancelledPurchase(
            billing: OneStoreBilling,
            productResponseInfo: MRGSBillingEntities.MRGSBankPurchaseResult
        ) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveCancelledPurchase(productResponseInfo)
            }
        }

        private fun deliverRestoreCompleted(billing: OneStoreBilling) {
            if (billing.delegate.isPresent) {
                billing.delegate.get().onTransactionsRestoreCompleted()
            }
        }

        private fun deliverProductsResponse(
            billing: OneStoreBilling,
            response: MRGSBillingEntities.MRGSBankProductsResponse
        ) {
            // Delegate first, then auto-restore. restoreTransaction's own guards apply, so a
            // restore that is already running is not started again.
            if (billing.delegate.isPresent) {
                billing.delegate.get().onReceiveProductsResponse(response)
            }
            // Verification autoRestoreTransactions flag
            if (billing.autoRestore) {
                billing.restoreTransaction()
            }
        }

        /**
         * A failed query ends the restore without a completion callback. An empty list completes
         * it at once. Otherwise all purchases are queued and each is processed in turn here.
         */
        private fun handleRestoreQuery(billing: OneStoreBilling, result: IapResult, list: List<PurchaseData>) {
            if (result.isFailure) {
                billing.restoreRunning = false
                MRGSLog.d("OneStoreBilling restoreTransaction error, cause: " + result.message)
            } else if (result.isSuccess) {
                if (list.isEmpty()) {
                    MRGSLog.d("restoreTransaction list is empty")
                    billing.restoreRunning = false
                    billing.notifyRestoreCompleted()
                } else {
                    billing.pendingPurchases.addAll(list)
                    // The queue is concurrent, so its iterator tolerates entries being polled by
                    // deliver callbacks during this loop.
                    for (purchase in billing.pendingPurchases) {
                        billing.processPurchase(purchase)
                    }
                }
            }
        }

        private fun handleProductDetails(
            callback: ProductDetailsCallback<List<GaaProduct>>,
            loader: ProductDetailsLoader,
            result: IapResult,
            list: List<ProductDetail>
        ) {
            if (result.isSuccess) {
                // Process success
                for (detail in list) {
                    // The type is looked up by product id and is null for an id the store returned
                    // that was not in the request.
                    loader.products.add(GaaProduct(detail, loader.requestedTypes[detail.productId]))
                }
                callback.onSuccess(loader.products)
            } else {
                MRGSLog.d(
                    "Can't get product details from store: " +
                            result.responseCode + " - " + result.message
                )

                // Code 10 keeps its own code with a sign-in message; any other failure is reported
                // as code 1 with the store's message.
                val error: MRGSBillingError = if (result.responseCode == 10) {
                    MRGSBillingError.createOneStoreError(
                        result.responseCode,
                        "User is not logged in to the ONEstore. Please login to store!"
                    )
                } else {
                    MRGSBillingError.createOneStoreError(1, result.message)
                }
                callback.onError(error)
            }
        }
    }
}
