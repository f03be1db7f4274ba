package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the server's billing side: the receipt check of store purchases (legacy action
 * BankCheckReceipt), consumed purchases (BankFinishReceipt), purchase log reports (HandleException), the payments check of new Google
 * billing (payments/google/&lt;appId&gt;) and the MyGames web store catalogue
 * (mygames/products/&lt;appId&gt;). Each answer is computed from the receipt the request carries;
 * the catalogue holds only the products a caller adds with {@link #addMyGamesProduct}.
 */
public final class BillingServerActions {
    private final MRGSServerStandIn server;
    private final Map<String, JSONObject> myGamesProducts = new LinkedHashMap<>();
    private final Set<String> checkedTransactions = ConcurrentHashMap.newKeySet();
    private final Set<String> payingUsers = ConcurrentHashMap.newKeySet();

    private BillingServerActions(MRGSServerStandIn server) {
        this.server = server;
    }

    public static BillingServerActions register(MRGSServerStandIn server) {
        BillingServerActions actions = new BillingServerActions(server);
        server.onAction("BankCheckReceipt", actions::bankCheckReceipt);
        server.onAction("BankFinishReceipt", r -> new JSONObject()
                .put("response", new JSONObject().put("finished", r.post.get("transactionIdentifier"))));
        server.onAction("HandleException", r -> new JSONObject()
                .put("response", new JSONObject().put("reason", r.post.get("Reason"))));
        server.onPath("payments/google/", actions::paymentsGoogle);
        server.onPath("mygames/products/", actions::myGamesProducts);
        return actions;
    }

    /** Puts a product on the MyGames web store of the application. */
    public void addMyGamesProduct(String productId, String title, double price, String currency) throws Exception {
        myGamesProducts.put(productId, new JSONObject().put("productId", productId).put("title", title)
                .put("description", title).put("localizedPrice", price + " " + currency)
                .put("priceAmount", price).put("priceCurrency", currency)
                .put("linkToMarket", server.url() + "mygames/market/" + productId + "?item=" + productId));
    }

    /** Why the receipt does not prove a purchase of sku by userId; null when it does. */
    private static String checkReceipt(String receipt, String sku, String userId) throws Exception {
        if (receipt == null || receipt.isEmpty()) {
            return "no receipt";
        }
        if (!receipt.startsWith("{")) {
            // A store that sends only its own purchase id (Samsung): the id is for the sku it is sent with.
            return userId == null || userId.isEmpty() ? "no user" : null;
        }
        JSONObject wrapper = new JSONObject(receipt);
        if (wrapper.optString("signature").isEmpty()) {
            return "receipt is not signed";
        }
        JSONObject data = new JSONObject(wrapper.getString("data"));
        JSONArray ids = data.optJSONArray("productIds");
        String bought = ids != null && ids.length() > 0 ? ids.getString(0) : data.optString("productId");
        if (!bought.equals(sku)) {
            return "receipt is for " + bought + ", not " + sku;
        }
        if (data.optInt("purchaseState", 0) != 0) {
            return "purchase is not paid";
        }
        if (userId == null || userId.isEmpty()) {
            return "no user";
        }
        return null;
    }

    /** Facebook's signed request: one the cloud daemon stand-in signed for a paid purchase of sku. */
    private static String checkFacebookReceipt(String signedRequest, String sku, String userId) {
        String paid = FacebookCloudDaemonStandIn.paidProduct(signedRequest);
        if (paid == null) {
            return "signed request is not Facebook's";
        }
        if (!paid.equals(sku)) {
            return "receipt is for " + paid + ", not " + sku;
        }
        return userId == null || userId.isEmpty() ? "no user" : null;
    }

    private JSONObject bankCheckReceipt(MRGSServerStandIn.Request request) throws Exception {
        String sku = request.get.get("sq");
        String problem = checkReceipt(request.post.get("transactionReceipt"), sku, request.post.get("userId"));
        if ("facebook-cloud".equals(request.post.get("billing"))) {
            problem = checkFacebookReceipt(request.post.get("transactionReceipt"), sku, request.post.get("userId"));
        }
        JSONObject answer = new JSONObject().put("sq", sku);
        if (problem != null) {
            return answer.put("errorText", problem);
        }
        // The payment's own fields: whether this is the first check of the transaction and of the user's payments.
        boolean first = checkedTransactions.add(request.post.get("transactionId"));
        Object price = new JSONObject(request.post.get("product")).opt("price");
        return answer.put("status", first ? 0 : 1).put("isFirstClientValidation", first)
                .put("paymentAmount", price != null ? Double.parseDouble(price.toString()) : 0.0)
                .put("firstPaymentUser", payingUsers.add(request.post.get("userId")) ? 1 : 0)
                .put("isTestPurchase", 0)
                .put("response", new JSONObject().put("status", "valid")
                .put("transactionId", request.post.get("transactionId")));
    }

    private JSONObject paymentsGoogle(MRGSServerStandIn.Request request) throws Exception {
        if (!request.path.equals("payments/google/" + server.app().appId)) {
            throw new MRGSServerStandIn.HttpError(404, "unknown application");
        }
        JSONObject body = request.json(null);
        String sku = body.getJSONArray("productParams").getJSONObject(0).getString("productId");
        String problem = checkReceipt(body.optString("transactionReceipt"), sku,
                body.getJSONObject("user").optString("userId"));
        if (problem != null) {
            throw new MRGSServerStandIn.HttpError(400, problem);
        }
        return new JSONObject().put("status", "valid").put("transactionId", body.optString("transactionId"));
    }

    private JSONObject myGamesProducts(MRGSServerStandIn.Request request) throws Exception {
        if (!request.path.equals("mygames/products/" + server.app().appId)) {
            throw new MRGSServerStandIn.HttpError(404, "unknown application");
        }
        JSONArray products = new JSONArray();
        for (String pair : request.body.split("&")) {
            String id = java.net.URLDecoder.decode(pair, "UTF-8");
            if (id.startsWith("productIds[]=") && myGamesProducts.containsKey(id.substring(13))) {
                products.put(myGamesProducts.get(id.substring(13)).toString());
            }
        }
        return new JSONObject().put("response", new JSONObject().put("windowTitle", "Store").put("products", products));
    }
}
