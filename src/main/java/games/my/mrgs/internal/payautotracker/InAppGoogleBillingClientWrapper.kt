/*
 * Wraps the Google Play Billing client to fetch in-app and subscription purchase history and hand
 * back only the records not seen before. A set of known purchases is restored from an encoded file
 * in initialize and written back after each history query. Queries go through
 * executeGoogleQueryAction, which runs them at once when connected, or else queues them and starts
 * a connection. onBillingSetupFinished drains the queue on success, and
 * onBillingServiceDisconnected starts reconnecting. initialize must run first so that
 * billingClient exists.
 */
package games.my.mrgs.internal.payautotracker

import android.content.Context
import android.util.Base64
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchaseHistoryRecord
import com.android.billingclient.api.PurchaseHistoryResponseListener
import com.android.billingclient.api.QueryPurchaseHistoryParams
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.internal.MRGSDefine
import games.my.mrgs.utils.MRGSFileManager
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONException

/**
 * The wrapper is its own state listener, so setup and disconnect callbacks arrive on this object.
 */
internal class InAppGoogleBillingClientWrapper : BillingClientStateListener {

    private var billingClient: BillingClient? = null
    /**
     * Stays false when the billing library classes are missing at runtime; initialize then returns
     * without connecting or restoring.
     */
    private var isGoogleBillingAvailable = false
    /**
     * Prevents a second startConnection while one is pending; it is cleared by both connection
     * callbacks.
     */
    private var connectingInProgress = false
    private val isClientConnected = AtomicBoolean(false)
    /**
     * Purchases already seen; a false result from add is how a duplicate record is detected, using
     * InAppHistoryPurchase equality.
     */
    private val historyPurchasesSet = mutableSetOf<InAppHistoryPurchase>()
    /**
     * Concurrent queue, because queries can be added while the queue is being drained on the
     * billing callback thread.
     */
    private val googleRequestQueue = ConcurrentLinkedQueue<(() -> Unit)>()

    companion object {
        private const val FILE_NAME = "savedHistoryPurchases.dat"
    }

    fun initialize(context: Context) {
        try {
            val connectionOptionsBuilder = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener { _: BillingResult, _: MutableList<Purchase>? -> }

            billingClient = connectionOptionsBuilder.build()

            isGoogleBillingAvailable = true
        } catch (e: NoClassDefFoundError) {
            isGoogleBillingAvailable = false
        }

        if (!isGoogleBillingAvailable) return

        billingClient?.startConnection(this)
        // restore my data
        restoreHistoryPurchaseSet()
    }

    /**
     * The subs query is issued inside the inapp callback, so both fill one accumulator and the
     * caller is called back once. A non-OK code only skips that type. For example, if inapp is OK
     * with 2 new records and subs fails, the callback still gets those 2 and the file is saved.
     */
    fun getPurchaseHistory(historyPurchaseResult: (Set<InAppHistoryPurchase>) -> Unit) {
        val historyPurchases = mutableSetOf<InAppHistoryPurchase>()
        executeGoogleQueryAction {

            // запрашивается история покупок внутри приложения
            getPurchaseHistoryInternal("inapp") { billingResult, purchaseHistoryList ->
                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                    handlePurchaseHistoryResult(
                        "inapp",
                        purchaseHistoryList,
                        historyPurchases
                    )
                }

                // запрашивается история покупок внутри подписок
                getPurchaseHistoryInternal("subs") { billingSubResult, purchaseSubHistoryList ->
                    if (billingSubResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        handlePurchaseHistoryResult(
                            "subs",
                            purchaseSubHistoryList,
                            historyPurchases
                        )
                    }
                    // тут можно сохранить или обновить кэш purchase history
                    saveHistoryPurchaseSet()
                    // Holds only the records newly added to historyPurchasesSet by this call; it
                    // is empty when every record was already known.
                    historyPurchaseResult(historyPurchases)
                }
            }
        }
    }

    private fun connectToService() {
        if (!isClientConnected.get() && !connectingInProgress) {
            connectingInProgress = true
            MRGSLog.d("InAppPurchaseTracker Google Billing startConnection")
            // Each reconnect calls startConnection from a short-lived thread of its own.
            Thread {
                billingClient?.startConnection(this) }.start()
        }
    }

    private fun handlePurchaseHistoryResult(
        type: String,
        purchaseHistoryList: List<PurchaseHistoryRecord>?,
        resultSet: MutableSet<InAppHistoryPurchase>
    ) {
        // A null list adds nothing.
        purchaseHistoryList?.forEach { purchase ->
            val inAppHistoryPurchase = InAppHistoryPurchase(purchase, type)
            // если такой покупка еще не засинхронизирована
            if (historyPurchasesSet.add(inAppHistoryPurchase)) {
                resultSet.add(inAppHistoryPurchase)

                // удаляем из месного cash покупки с таким же набором товаров
                val removeList = historyPurchasesSet.filter {
                    it != inAppHistoryPurchase &&
                    it.getProductIds().size == inAppHistoryPurchase.getProductIds().size &&
                    it.getProductIds().containsAll(inAppHistoryPurchase.getProductIds()) }

                if (removeList.isNotEmpty()) {
                    historyPurchasesSet.removeAll(removeList.toSet())
                }
            }
        }
    }

    private fun getPurchaseHistoryInternal(
        type: String,
        listener: PurchaseHistoryResponseListener
    ) {
        val queryPurchaseHistoryParams = QueryPurchaseHistoryParams.newBuilder()
            .setProductType(type)
            .build()

        // The listener is called asynchronously on the billing client's callback thread.
        billingClient?.queryPurchaseHistoryAsync(queryPurchaseHistoryParams, listener)
    }

    // save to the file
    private fun saveHistoryPurchaseSet() {
        val filePath = MRGSFileManager.getWritableAppPath() + FILE_NAME
        val purchases = JSONArray()
        // Entries whose toJson fails are logged and skipped; the rest are still written.
        for (purchase in historyPurchasesSet) {
            try {
                purchases.put(purchase.toJson())
            } catch (e: JSONException) {
                MRGSLog.d("InAppPurchaseTracker can't save purchase $purchase:\n $e")
            }
        }
        // JSON text, then bytes, then Base64, then MRGS.encode with the MRGSDefine key;
        // restoreHistoryPurchaseSet undoes these steps in reverse order.
        val purchasesStr = purchases.toString().toByteArray()
        val baseEncoded = Base64.encode(purchasesStr, Base64.DEFAULT)
        val encoded = MRGS.encode(baseEncoded, MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray())
        MRGSFileManager.writeFile(encoded, filePath)
    }

    private fun restoreHistoryPurchaseSet() {
        val filePath = MRGSFileManager.getWritableAppPath() + FILE_NAME
        val data = MRGSFileManager.readFile(filePath)
        // A missing file leaves the in-memory set unchanged.
        if (data != null) {
            val key = MRGSDefine.show_encript_string(MRGSDefine.ENCRIPT_BUFFER).toByteArray()
            // A null decode result ends the restore without logging.
            val buffer = MRGS.decode(data, key)
            if (buffer != null) {
                try {
                    val baseDecoded = Base64.decode(buffer, Base64.DEFAULT)
                    val purchasesJson = String(baseDecoded)
                    val purchases = JSONArray(purchasesJson)
                    // An empty saved array returns before the clear, so the current set is kept.
                    if (purchases.length() == 0) {
                        MRGSLog.d("InAppPurchaseTracker can't restore history purchases: no saved items.")
                        return
                    }
                    // The saved data replaces the in-memory set rather than merging with it.
                    if (historyPurchasesSet.isNotEmpty()) historyPurchasesSet.clear()
                    for (i in 0 until purchases.length()) {
                        val inAppPurchase = purchases.get(i).toString()
                        try {
                            // A malformed entry is skipped on its own, and the remaining entries
                            // are still loaded.
                            historyPurchasesSet.add(InAppHistoryPurchase(inAppPurchase))
                        } catch (e: JSONException) {
                            MRGSLog.d("Can't create history purchase from $inAppPurchase : $e")
                        }
                    }
                    MRGSLog.d("InAppPurchaseTracker restore history purchases size: ${historyPurchasesSet.size}")
                } catch (e: IllegalArgumentException) {
                    MRGSLog.d("Decoded data exception: $e")
                }
            }
        }
    }

    private fun executeGoogleQueryAction(googleQuery: () -> Unit) {
        // When connected, the query runs immediately on the caller's thread.
        if (isClientConnected.get()) {
            googleQuery()
        } else {
            // The query is queued before connecting so it is already present when a successful
            // setup drains the queue.
            googleRequestQueue.add(googleQuery)
            connectToService()
        }
    }


    // ---------- BillingClientStateListener ----------

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        // Cleared on every result so a later query can start a new connection attempt.
        connectingInProgress = false
        when (billingResult.responseCode) {
            BillingClient.BillingResponseCode.OK -> {
                isClientConnected.set(true)
                proceedRequestQueue()
            }
            else -> {
                // After a failed setup, queued queries stay in the queue until a later successful
                // setup.
                isClientConnected.set(false)
                MRGSLog.d("InAppPurchaseTracker Google Billing client can not connect to billing service: ${billingResult.debugMessage}")
            }
        }
    }

    private fun proceedRequestQueue() {
        // poll returns null once the queue is empty, which ends the sequence.
        if (googleRequestQueue.isNotEmpty()) {
            // Runs the queued queries on the thread that delivers the billing callback; each is
            // taken off the queue as it runs, so a query added meanwhile runs too.
            generateSequence { googleRequestQueue.poll() }.forEach { it() }
        }
    }

    override fun onBillingServiceDisconnected() {
        // Marks the client disconnected and reconnects at once; queries arriving meanwhile are
        // queued until the next successful setup.
        isClientConnected.set(false)
        connectingInProgress = false
        MRGSLog.d("InAppPurchaseTracker Google Billing Service Disconnected")
        // try to reconnect
        connectToService()
    }
}
