/*
 * Reacts to the server's answer to a receipt check. It parses the answer into a PaymentCheck and
 * keeps only answers flagged for AppsFlyer on their first client validation. It then rebuilds the
 * product from the Google item JSON in the request's sending params and hands the result to
 * AnalyticsImpl. Every rejection or error, JSON failures included, ends in a debug log or a silent
 * return, never in tracking.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.internal.events.SubscriptionEvent;
import games.my.mrgs.analytics.internal.events.TrialEvent;
import games.my.mrgs.internal.MRGSTransferManager;

import org.json.JSONObject;

/**
 * Turns the server's answer to a Google receipt check into AppsFlyer purchase, subscription or
 * trial tracking. The product comes from the Google item the request carried, the verdict from
 * the answer.
 */
final class BillingCheckHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {

    @Override
    public void uploadFinished(String response, MRGSMap requestParams) {
        if (response == null || requestParams == null) {
            return;
        }
        try {
            JSONObject answer = new JSONObject(response);
            // An answer without an action, or with errorText, is not treated as a successful check
            // and is ignored silently.
            if (!answer.has("action") || answer.has("errorText")) {
                return;
            }
            PaymentCheck paymentCheck = new PaymentCheck(answer);
            if (!paymentCheck.getShouldSendToAppsflyer() || !paymentCheck.isFirstClientValidation()) {
                MRGSLog.d("MRGSAnalytics receipt check is not tracked: " + paymentCheck);
                return;
            }
            // Both come from the original request map: the item JSON from the sending params and
            // the transaction id from the POST fields.
            Object item = requestParams.getFromPath("SENDING_PARAMS", "GOOGLE_ITEM");
            Object transactionId = requestParams.getFromPath("POST", "transactionId");
            if (item == null || transactionId == null) {
                MRGSLog.d("MRGSAnalytics receipt check has no Google purchase");
                return;
            }
            JSONObject sku = new JSONObject(item.toString());
            Object quantity = requestParams.getFromPath("SENDING_PARAMS", "quantity");
            // Price arrives in micros, for example 990000 / 1e6 = 0.99. Quantity falls back to 1
            // when the sending params hold no number.
            JSONObject product = new JSONObject()
                    .put("productId", sku.getString("productId"))
                    .put("price", sku.getLong("price_amount_micros") / 1e6)
                    .put("currency", sku.getString("price_currency_code"))
                    .put("quantity", quantity instanceof Number ? ((Number) quantity).intValue() : 1);
            // The item's type decides between purchase tracking and subscription tracking.
            track(AppsFlyerUtils.isSubscriptions(sku.optString("type")), transactionId.toString(), paymentCheck, new PaymentCheck.Product(product));
        } catch (Exception e) {
            MRGSLog.d("MRGSAnalytics receipt check handler error: " + e);
        }
    }

    private void track(boolean isSubscription, String transactionId, PaymentCheck paymentCheck, PaymentCheck.Product product) {
        // The cast holds because MRGSAnalytics.getInstance only ever creates an AnalyticsImpl.
        AnalyticsImpl analytics = (AnalyticsImpl) MRGSAnalytics.getInstance();
        if (!isSubscription) {
            // Test purchases are tracked with price 0.0, so they add no revenue.
            analytics.trackPurchase(product.getProductId(), transactionId, product.getCurrency(), product.getQuantity(),
                    paymentCheck.isTestPurchase() ? 0.0 : product.getPrice());
        } else if (paymentCheck.isTrialPeriod()) {
            analytics.trackTrial(TrialEvent.newEvent("google", transactionId, product));
        } else {
            analytics.trackSubscription(SubscriptionEvent.newEvent("google", transactionId, product,
                    paymentCheck.getPaymentStatus() == PaymentCheck.PaymentStatus.OK, paymentCheck.isTestPurchase()));
        }
    }

    @Override
    public void uploadFailed(MRGSMap item, String error, MRGSMap requestParams) {
        // no op
    }
}
