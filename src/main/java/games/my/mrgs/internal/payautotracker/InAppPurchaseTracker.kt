/*
 * Keeps one process-wide tracker that, once enabled, fetches the purchase history through the
 * billing wrapper and reports each record to MetricsCenter. initializeBillingWrapper must run
 * first, because it records the enable flag and creates the wrapper; without it trackPurchases
 * finds no wrapper and sends nothing. trackPurchasesIfAvailable is the trigger: it is handed
 * activities, acts only on the billing library's proxy activity, and runs the history fetch off
 * the calling thread.
 */
package games.my.mrgs.internal.payautotracker

import android.app.Activity
import android.content.Context
import games.my.mrgs.MRGSLog
import games.my.mrgs.metrics.MetricsCenter
import games.my.mrgs.utils.MRGSThreadUtil

internal class InAppPurchaseTracker private constructor() {
    private var billingClientWrapper: InAppGoogleBillingClientWrapper? = null
    private var isAvailableTracking = true

    companion object {
        private val TAG = InAppPurchaseTracker::class.simpleName
        private const val GOOGLE_BILLING_ACTIVITY_NAME = "com.android.billingclient.api.ProxyBillingActivity"
        @Volatile
        private var instance: InAppPurchaseTracker? = null
        @JvmStatic
        fun getInstance(): InAppPurchaseTracker = instance ?: synchronized(this) {
            instance ?: InAppPurchaseTracker().also { instance = it }
        }
    }
    
    fun initializeBillingWrapper(context: Context, automaticPaymentTracking: Boolean) {
        isAvailableTracking = automaticPaymentTracking
        if (!automaticPaymentTracking) return
        try {
            billingClientWrapper = InAppGoogleBillingClientWrapper()
            billingClientWrapper?.initialize(context)
        } catch (e: NoClassDefFoundError) {
            MRGSLog.d("Not found Google billing library: ${e.message}")
            disableAutoTracking()
        }
    }

    fun trackPurchasesIfAvailable(activity: Activity) {
        if (GOOGLE_BILLING_ACTIVITY_NAME == activity::class.java.name && isAvailableTracking) {
            MRGSThreadUtil.invokeInBackground {
                trackPurchases()
            }
        }
    }

    fun disableAutoTracking() {
        MRGSLog.d("$TAG disable auto-tracking")
        isAvailableTracking = false
    }

    private fun trackPurchases() {
        // A null result sends nothing; otherwise every history record becomes one metrics event.
        billingClientWrapper?.getPurchaseHistory { result ->
            result?.forEach {
                sendPurchaseRequest(it)
                MRGSLog.d("$TAG sendPurchaseRequest item: ${it.getProductIds()}")
            }
        }
    }

    private fun sendPurchaseRequest(purchase: InAppHistoryPurchase) {
        MetricsCenter.getInstance().addHistoryPurchaseEvent(purchase)
    }
}
