package standin;

import com.gaa.sdk.iap.PurchaseClient;
import com.gaa.sdk.iap.PurchaseData;
import com.huawei.hms.iap.Iap;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;

import games.my.mrgs.internal.MRGSDefine;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for the server's billing side: the receipt check of store purchases (legacy action
 * BankCheckReceipt), consumed purchases (BankFinishReceipt), purchase log reports (HandleException), the payments check of new Google
 * billing (payments/google/&lt;appId&gt;), the MyGames web store catalogue
 * (mygames/products/&lt;appId&gt;) and its store page (mygames/market/&lt;productId&gt;, signed as the
 * client signs it) with its pay button (mygames/pay/&lt;productId&gt;). Each answer is computed from the
 * receipt the request carries: Samsung, Huawei and ONE store receipts must be purchases that store's
 * stand-in recorded as paid; Amazon's receipt id and user can be confirmed by no Appstore here; Google
 * receipts must be signed data of the product. The catalogue holds only the products a caller adds
 * with {@link #addMyGamesProduct}.
 */
public final class BillingServerActions {
    private final MRGSServerStandIn server;
    private final Map<String, JSONObject> myGamesProducts = new LinkedHashMap<>();
    private final Set<String> checkedTransactions = ConcurrentHashMap.newKeySet();
    private final Set<String> payingUsers = ConcurrentHashMap.newKeySet();
    private final AtomicInteger myGamesOrders = new AtomicInteger();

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
        server.onPath("mygames/market/", actions::myGamesMarket);
        server.onPath("mygames/pay/", actions::myGamesPay);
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
            return "receipt is not readable";
        }
        JSONObject wrapper = new JSONObject(receipt);
        if (!PlayBillingStandIn.sign(wrapper.getString("data")).equals(wrapper.optString("signature"))) {
            return "receipt is not signed by the Play Store";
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

    /** Why a purchase the store recorded as paid is not the one the request claims; null when it is. */
    private static String paidFor(String bought, String transactionId, String sku, Map<String, String> post) {
        if (!bought.equals(sku)) {
            return "receipt is for " + bought + ", not " + sku;
        }
        if (!transactionId.equals(post.get("transactionId"))) {
            return "receipt is for transaction " + transactionId;
        }
        String userId = post.get("userId");
        return userId == null || userId.isEmpty() ? "no user" : null;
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
        Map<String, String> post = request.post;
        String receipt = post.get("transactionReceipt");
        String billing = String.valueOf(post.get("billing"));
        String problem;
        boolean test = false;
        // Each store's receipt is checked against what that store recorded as paid.
        if ("amazon".equals(billing)) {
            // Amazon sends its receipt id and user; only an Appstore could confirm them, and none runs here.
            String receiptId = post.get("transactionId");
            problem = receiptId == null || receiptId.isEmpty() ? "no receipt id" : post.get("transactionUser") == null
                    || post.get("transactionUser").isEmpty() ? "no Amazon user" : "receipt " + receiptId + " is unknown to the Appstore";
        } else if (receipt == null || receipt.isEmpty()) {
            problem = "no receipt";
        } else if ("samsung".equals(billing)) {
            OwnedProductVo paid = IapHelper.getInstance(null).paidPurchase(receipt);
            problem = paid == null ? "not paid at samsung" : paidFor(paid.getItemId(), paid.getPaymentId(), sku, post);
            test = IapHelper.getInstance(null).isTestPurchase(receipt);
        } else if ("huawei".equals(billing)) {
            JSONObject wrapper = new JSONObject(receipt);
            JSONObject paid = Iap.getIapClient(null).paidPurchase(wrapper.optString("data"), wrapper.optString("signature"));
            problem = paid == null ? "not paid at huawei" : paidFor(paid.getString("productId"), paid.getString("orderId"), sku, post);
            test = paid != null && paid.optInt("purchaseType", -1) == 0;
        } else if ("onestore".equals(billing)) {
            JSONObject wrapper = new JSONObject(receipt);
            PurchaseData paid = PurchaseClient.paidPurchase(wrapper.optString("data"), wrapper.optString("signature"));
            problem = paid == null ? "not paid at onestore" : paidFor(paid.getProductId(), paid.getOrderId(), sku, post);
        } else if ("facebook-cloud".equals(billing)) {
            problem = checkFacebookReceipt(receipt, sku, post.get("userId"));
        } else {
            problem = checkReceipt(receipt, sku, post.get("userId"));
            test = problem == null && new JSONObject(new JSONObject(receipt).getString("data")).optInt("purchaseType", -1) == 0;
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
                .put("isTestPurchase", test ? 1 : 0)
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

    /** The store page of a product: the signed order it shows and where its pay button goes. */
    private JSONObject myGamesMarket(MRGSServerStandIn.Request request) throws Exception {
        JSONObject order = myGamesOrder(request, "mygames/market/");
        return order.put("pay", server.url() + "mygames/pay/" + order.getString("productId") + "?" + request.query);
    }

    /**
     * The user pays on the store page: the order is recorded as paid and the page hands
     * MRGSBilling.onPurchaseResult(responseCode, purchaseData) what this answers.
     */
    private JSONObject myGamesPay(MRGSServerStandIn.Request request) throws Exception {
        JSONObject order = myGamesOrder(request, "mygames/pay/");
        String orderId = "mg-" + myGamesOrders.incrementAndGet();
        JSONObject purchase = new JSONObject().put("orderId", orderId).put("productId", order.getString("productId"))
                .put("purchaseState", 1).put("userId", order.getString("userId"))
                .put("developerPayload", order.optString("developerPayload"));
        return new JSONObject().put("responseCode", 0).put("purchaseData", purchase.toString());
    }

    /** The order a signed store page URL carries (hash = md5(query & client key & secret)); refuses others. */
    private JSONObject myGamesOrder(MRGSServerStandIn.Request request, String prefix) throws Exception {
        String query = request.query == null ? "" : request.query;
        int hashAt = query.lastIndexOf("&hash=");
        String signed = hashAt < 0 ? query : query.substring(0, hashAt);
        String key = MRGSDefine.show_encript_string(MRGSDefine.SERVER_ENCRYPT);
        if (hashAt < 0 || !MRGSServerStandIn.md5((signed + "&" + key + "&" + server.app().secret).getBytes(StandardCharsets.UTF_8)).equals(query.substring(hashAt + 6))) {
            throw new MRGSServerStandIn.HttpError(403, "wrong hash");
        }
        JSONObject order = new JSONObject();
        for (String pair : signed.split("&")) {
            int eq = pair.indexOf('=');
            order.put(java.net.URLDecoder.decode(pair.substring(0, eq), "UTF-8"), java.net.URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        String productId = request.path.substring(prefix.length());
        if (!myGamesProducts.containsKey(productId) || !server.app().appId.equals(order.optString("appId"))
                || order.optString("userId").isEmpty()) {
            throw new MRGSServerStandIn.HttpError(400, "unknown order");
        }
        return order.put("productId", productId);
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
