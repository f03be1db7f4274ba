package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * Stands in for the server's check of purchases found in the store history (legacy action
 * payments_android_add). The answer is computed from the purchase data the request carries and
 * the application's products on the server (added with {@link #addProduct}): a transaction is a
 * first validation only the first time it arrives, a purchase without an order id is a test one,
 * a user's first paid transaction is their first payment.
 */
public final class PaymentsServerActions {
    private final Map<String, JSONObject> products = new LinkedHashMap<>();
    private final Set<String> transactions = new HashSet<>();
    private final Set<String> payers = new HashSet<>();

    private PaymentsServerActions() {
    }

    public static PaymentsServerActions register(MRGSServerStandIn server) {
        PaymentsServerActions actions = new PaymentsServerActions();
        server.onAction("payments_android_add", actions::paymentsAdd);
        return actions;
    }

    /** A product of the application: its store price and its price in dollars. */
    public void addProduct(String productId, double price, String currency, double usdPrice, boolean trial) throws Exception {
        products.put(productId, new JSONObject().put("productId", productId).put("price", price)
                .put("currency", currency).put("usdPrice", usdPrice).put("trial", trial));
    }

    private synchronized JSONObject paymentsAdd(MRGSServerStandIn.Request request) throws Exception {
        String transactionId = request.post.get("transactionId");
        if (transactionId == null || transactionId.isEmpty()) {
            return new JSONObject().put("status", 400).put("errorText", "no transactionId");
        }
        JSONObject data = new JSONObject(request.post.get("purchaseData"));
        boolean isTest = data.optString("orderId").isEmpty();
        int quantity = data.optInt("quantity", 1);
        boolean first = transactions.add(transactionId);
        boolean firstPayment = !isTest && first && payers.add(request.post.get("userId"));
        boolean trial = false;
        JSONArray answered = new JSONArray();
        for (String productId : request.post.get("productIds").split(",")) {
            JSONObject product = products.get(productId);
            if (product == null) {
                continue;
            }
            trial |= product.getBoolean("trial");
            answered.put(new JSONObject().put("productId", productId).put("price", product.getDouble("price"))
                    .put("currency", product.getString("currency"))
                    .put("paymentAmount", product.getDouble("usdPrice")).put("quantity", quantity));
        }
        JSONObject response = new JSONObject()
                .put("status", first ? 0 : 1)
                .put("isFirstClientValidation", first)
                .put("isSubscription", "subs".equals(request.post.get("purchaseType")))
                .put("isTrialPeriod", trial)
                .put("isTestPurchase", isTest)
                .put("isFirstPaymentUser", firstPayment)
                .put("products", answered);
        return new JSONObject().put("status", 200).put("response", response);
    }
}
