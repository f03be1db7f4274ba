/*
 * Builds the parameter map for an in-app analytics event that reports a subscription that began
 * with a trial. It is keyed by AppsFlyer parameter names plus a custom "store" key. An instance is
 * made through newEvent and read through toEventValues.
 */
package games.my.mrgs.analytics.internal.events;

import com.appsflyer.AFInAppEventParameterName;

import games.my.mrgs.analytics.internal.PaymentCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * A subscription started with a free trial period.
 */
public final class TrialEvent {
    private final String store;
    private final String transactionId;
    private final PaymentCheck.Product product;

    public static TrialEvent newEvent(String store, String transactionId, PaymentCheck.Product product) {
        return new TrialEvent(store, transactionId, product);
    }

    private TrialEvent(String store, String transactionId, PaymentCheck.Product product) {
        this.store = store;
        this.transactionId = transactionId;
        this.product = product;
    }

    /**
     * A trial is free: the price is sent as the price to come, not as revenue.
     */
    public Map<String, Object> toEventValues() {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT_ID, product.getProductId());
        values.put(AFInAppEventParameterName.ORDER_ID, transactionId);
        // Unlike SubscriptionEvent, no REVENUE key is written. The unit price goes under PRICE as
        // it is, not multiplied by the quantity that is put next.
        values.put(AFInAppEventParameterName.PRICE, product.getPrice());
        values.put(AFInAppEventParameterName.CURRENCY, product.getCurrency());
        values.put(AFInAppEventParameterName.QUANTITY, product.getQuantity());
        values.put("store", store);
        return values;
    }
}
