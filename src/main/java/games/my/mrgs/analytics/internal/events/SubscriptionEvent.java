/*
 * Builds the parameter map for an in-app analytics event that reports one subscription payment. It
 * uses AppsFlyer's standard parameter names plus a custom "store" key. An instance is made through
 * newEvent and read through toEventValues. The object only holds its inputs and computes nothing
 * until that call.
 */
package games.my.mrgs.analytics.internal.events;

import com.appsflyer.AFInAppEventParameterName;

import games.my.mrgs.analytics.internal.PaymentCheck;

import java.util.HashMap;
import java.util.Map;

/**
 * A paid subscription period. Revenue is sent only for a new (status OK), non-test payment.
 */
public final class SubscriptionEvent {
    private final String store;
    private final String transactionId;
    private final PaymentCheck.Product product;
    private final boolean statusOk;
    private final boolean isTest;

    /**
     * Static factory; the constructor is private, so this is the only way to build an event.
     */
    public static SubscriptionEvent newEvent(String store, String transactionId, PaymentCheck.Product product,
                                             boolean statusOk, boolean isTest) {
        return new SubscriptionEvent(store, transactionId, product, statusOk, isTest);
    }

    private SubscriptionEvent(String store, String transactionId, PaymentCheck.Product product,
                              boolean statusOk, boolean isTest) {
        this.store = store;
        this.transactionId = transactionId;
        this.product = product;
        this.statusOk = statusOk;
        this.isTest = isTest;
    }

    public Map<String, Object> toEventValues() {
        Map<String, Object> values = new HashMap<>();
        values.put(AFInAppEventParameterName.CONTENT_ID, product.getProductId());
        values.put(AFInAppEventParameterName.ORDER_ID, transactionId);
        // Revenue is price times quantity only when statusOk is true and isTest is false. For
        // example, price 4.99 and quantity 2 gives 9.98, while the same purchase marked as a test
        // gives 0.0. The remaining fields are sent either way.
        values.put(AFInAppEventParameterName.REVENUE, statusOk && !isTest ? product.getPrice() * product.getQuantity() : 0.0);
        values.put(AFInAppEventParameterName.CURRENCY, product.getCurrency());
        values.put(AFInAppEventParameterName.QUANTITY, product.getQuantity());
        values.put("store", store);
        return values;
    }
}
