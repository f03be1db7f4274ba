/*
 * Handles the server's reply to a payment check and turns it into analytics events. uploadFinished
 * parses the reply and requires a top-level status of 200, a non-empty transactionId in the
 * original POST parameters and a "response" object, which it wraps in PaymentCheck. Purchases the
 * server reports itself, or that were already validated, are dropped. The rest go to
 * trackSubscription or trackPurchase, which emit one event per product through AnalyticsImpl, and
 * every rejected step just returns or logs.
 */
package games.my.mrgs.analytics.internal

import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.internal.events.SubscriptionEvent
import games.my.mrgs.analytics.internal.events.TrialEvent
import games.my.mrgs.internal.MRGSTransferManager

import org.json.JSONObject

/**
 * Object which handles payment check responses.
 */
internal class PaymentCheckHandler : MRGSTransferManager.MRGSTransferManagerDelegate {

    override fun uploadFinished(loadData: String?, originalParams: MRGSMap?) {
        if (loadData == null) {
            return
        }
        val json = try {
            JSONObject(loadData)
        } catch (e: Exception) {
                MRGSLog.d("MRGSAnalytics - payment handler error: $e")
            null
        } ?: return
        // optInt returns 0 when "status" is missing or not a number, so such replies stop here
        // too.
        val status = json.optInt("status")
        if (status != 200) {
            return
        }
        val transactionId = originalParams?.getFromPath("POST", "transactionId") as? String
        if (transactionId.isNullOrEmpty()) {
            MRGSLog.d("MRGSAnalytics trackPurchase failed, cause transactionId is null.")
            return
        }
        val response = json.optJSONObject("response")
        if (response == null) {
            MRGSLog.d("MRGSAnalytics trackPurchase failed, cause: response is null.")
            return
        }
        val paymentCheck = PaymentCheck(response)
        if (!paymentCheck.shouldSendToAppsflyer) {
            MRGSLog.d("MRGSAnalytics Purchase won't be reported to AppsFlyer from client. It's reported via S2S.")
            return
        }
        // Without an explicit flag, a response status of 1 (ALREADY_EXIST) counts as already sent,
        // and a negative status always does.
        if (!paymentCheck.isFirstClientValidation()) {
            MRGSLog.d("MRGSAnalytics trackPurchase was sent before: $paymentCheck")
            return
        }
        MRGSLog.d("MRGSAnalytics trackPurchase: $paymentCheck")
        if (paymentCheck.isSubscription) {
            trackSubscription(transactionId, paymentCheck)
        } else {
            trackPurchase(transactionId, paymentCheck)
        }
    }

    private fun trackSubscription(transactionId: String, paymentCheck: PaymentCheck) {
        val instance: MRGSAnalytics = AnalyticsImpl.getInstance()
        // Nothing is tracked unless the shared instance is an AnalyticsImpl.
        if (instance is AnalyticsImpl) {
            for (product in paymentCheck.getProducts()) {
                // The try sits inside the loop, so a product whose event fails is logged and the
                // remaining products are still tracked.
                try {
                    if (paymentCheck.isTrialPeriod) {
                        instance.trackTrial(
                            TrialEvent.newEvent("google", transactionId, product)
                        )
                    } else {
                        // The subscription event is marked successful only when the response
                        // status is 0 (OK).
                        instance.trackSubscription(
                            SubscriptionEvent.newEvent(
                                "google", transactionId, product,
                                paymentCheck.getPaymentStatus() == PaymentCheck.PaymentStatus.OK,
                                paymentCheck.isTestPurchase
                            )
                        )
                    }
                } catch (e: Exception) {
                    MRGSLog.d("MRGSAnalytics trackSubscription failed: $e")
                }
            }
        }
    }

    private fun trackPurchase(transactionId: String, paymentCheck: PaymentCheck) {
        val instance: MRGSAnalytics = AnalyticsImpl.getInstance()
        if (instance is AnalyticsImpl) {
            for (product in paymentCheck.getProducts()) {
                // Test purchases are reported with a price of 0.0, and products PaymentCheck could
                // not parse were already skipped by getProducts.
                instance.trackPurchase(
                    product.productId,
                    transactionId,
                    product.currency, product.quantity,
                    if (paymentCheck.isTestPurchase) 0.0 else product.price
                )
            }
        }
    }

    /**
     * Failed uploads produce no events and no log.
     */
    override fun uploadFailed(item: MRGSMap?, error: String?, originalParams: MRGSMap?) {
        // no op
    }
}
