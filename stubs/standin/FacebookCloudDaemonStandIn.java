/*
 * Answers the gamingservices library's daemon broadcasts from state held in memory rather than
 * from Facebook. A test first calls signIn, addProduct and pay. The library's requests then read
 * that state on the daemon's own thread. Each purchase is also recorded in the static signed map,
 * which paidProduct exposes to the server's receipt check.
 */
package standin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for Facebook's cloud-gaming daemon, the process the gamingservices library sends its
 * requests to (broadcast DAEMON_REQUEST) and that answers them (broadcast DAEMON_RESPONSE, the
 * request id and a success or error). It answers the environment check, the login token of the
 * player signed in on the Graph stand-in, the game request dialog, and the in-app purchase calls
 * (ready, catalogue, purchase, purchases, consume) from a catalogue and purchases it keeps. Nobody
 * is signed in, the catalogue is empty and the player does not pay until a test's own call says so.
 * Purchases it signs are kept for the server's receipt check ({@link #paidProduct}).
 */
public final class FacebookCloudDaemonStandIn extends BroadcastReceiver {
    public static final String PACKAGE = "com.facebook.cloudgaming.daemon";
    /** Signed requests of paid purchases, with the product each was for. */
    private static final Map<String, String> signed = new ConcurrentHashMap<>();

    private final FacebookGraphStandIn graph;
    private final String appId;
    private final Map<String, JSONObject> catalogue = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> purchases = new ConcurrentHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private volatile String signedIn;
    private volatile boolean pays;

    public FacebookCloudDaemonStandIn(FacebookGraphStandIn graph, String appId) {
        this.graph = graph;
        this.appId = appId;
    }

    /** Starts answering the library's requests made in context (on a thread of its own). */
    public FacebookCloudDaemonStandIn install(Context context) {
        HandlerThread thread = new HandlerThread("cloud-daemon");
        thread.start();
        context.registerReceiver(this, new IntentFilter("com.facebook.gamingservices.DAEMON_REQUEST"), null, new Handler(thread.getLooper()));
        return this;
    }

    public void signIn(String userId) {
        signedIn = userId;
    }

    public void addProduct(String productId, String title, String price, String currency) throws Exception {
        catalogue.put(productId, new JSONObject().put("productID", productId).put("title", title)
                .put("description", title).put("price", price + " " + currency).put("priceAmount", price)
                .put("priceCurrencyCode", currency));
    }

    /** The player pays for the purchases asked from now on. */
    public void pay() {
        pays = true;
    }

    /** The product a signed request was signed for as paid; null when this daemon did not sign it. */
    public static String paidProduct(String signedRequest) {
        return signedRequest == null ? null : signed.get(signedRequest);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        JSONObject payload = new JSONObject();
        try {
            payload.put("requestID", intent.getStringExtra("requestID"));
            payload.put("success", answer(intent.getStringExtra("type"), intent));
        } catch (Exception e) {
            try {
                payload.remove("success");
                payload.put("error", new JSONObject().put("code", e instanceof DaemonError ? ((DaemonError) e).code : -1)
                        .put("type", "DAEMON_ERROR").put("message", e.getMessage()));
            } catch (Exception ignored) {
                return;
            }
        }
        context.sendBroadcast(new Intent("com.facebook.gamingservices.DAEMON_RESPONSE")
                .putExtra("returnPayload", payload.toString()));
    }

    private Object answer(String type, Intent intent) throws Exception {
        switch (type) {
            case "isEnvReady":
            case "onReady":
                return new JSONObject();
            case "getAccessToken":
                return accessToken();
            case "getCatalog":
                return new JSONArray(catalogue.values());
            case "getPurchases":
                JSONArray owned = new JSONArray();
                for (JSONObject purchase : purchases.values()) {
                    if (!purchase.getBoolean("isConsumed")) {
                        owned.put(purchase);
                    }
                }
                return owned;
            case "purchase":
                return purchase(intent.getStringExtra("productID"), intent.getStringExtra("developerPayload"));
            case "consumePurchase":
                JSONObject purchase = purchases.get(String.valueOf(intent.getStringExtra("purchaseToken")));
                if (purchase == null || purchase.getBoolean("isConsumed")) {
                    throw new DaemonError(-1, "No unconsumed purchase with this token");
                }
                purchase.put("isConsumed", true);
                return new JSONObject().put("success", true);
            case "openGameRequestsDialog":
                return gameRequest(intent);
            default:
                throw new DaemonError(-1, "Unsupported request " + type);
        }
    }

    private JSONObject accessToken() throws Exception {
        String userId = signedIn;
        if (userId == null) {
            throw new DaemonError(-1, "No player is logged in");
        }
        return new JSONObject().put("accessToken", graph.issueToken(userId)).put("appID", appId)
                .put("userID", userId).put("permissions", "[\"public_profile\",\"user_friends\"]")
                .put("declinedPermissions", "[]").put("expiredPermissions", "[]")
                .put("expirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("dataAccessExpirationTime", String.valueOf(System.currentTimeMillis() / 1000 + 3600))
                .put("lastRefreshTime", String.valueOf(System.currentTimeMillis() / 1000))
                .put("graphDomain", "gaming").put("accessTokenSource", "FACEBOOK_APPLICATION_WEB").put("sessionID", "session-" + userId)
                .put("daemonPackageName", PACKAGE).put("payload", "");
    }

    private JSONObject purchase(String productId, String developerPayload) throws Exception {
        JSONObject product = catalogue.get(String.valueOf(productId));
        if (product == null) {
            throw new DaemonError(1383010, "Unknown product " + productId);
        }
        // No payment dialog is shown here, so the pays flag alone decides the outcome, where the
        // real flow asks the player through Facebook's payment dialog.
        if (!pays) {
            throw new DaemonError(2581004, "User canceled the purchase");
        }
        String paymentId = "pay-" + counter.incrementAndGet();
        // A real Facebook signed request is a base64url HMAC-SHA256 signature made with the app
        // secret, a dot, then a base64url JSON payload. This one is only a prefix with the payment
        // id, a dot and the encoded product and payment id, and it counts as valid only because it
        // is put into the signed map below.
        String signedRequest = "sig" + paymentId + "." + java.util.Base64.getUrlEncoder().withoutPadding()
                .encodeToString((productId + ":" + paymentId).getBytes("UTF-8"));
        JSONObject purchase = new JSONObject().put("paymentID", paymentId).put("productID", productId)
                .put("purchaseTime", System.currentTimeMillis() / 1000).put("purchaseToken", "token-" + paymentId)
                .put("signedRequest", signedRequest).put("isConsumed", false)
                .put("developerPayload", developerPayload == null ? "" : developerPayload)
                .put("purchasePrice", new JSONObject().put("amount", product.getString("priceAmount"))
                        .put("currency", product.getString("priceCurrencyCode")));
        purchases.put("token-" + paymentId, purchase);
        signed.put(signedRequest, productId);
        return purchase;
    }

    private JSONObject gameRequest(Intent intent) throws Exception {
        String from = signedIn;
        if (from == null) {
            throw new DaemonError(-1, "No player is logged in");
        }
        String to = intent.getStringExtra("to");
        JSONArray recipients = to == null || to.equals("[]") ? new JSONArray(graph.friendsOf(from)) : new JSONArray(to);
        String[] ids = new String[recipients.length()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = recipients.getString(i);
        }
        String requestId = graph.sendRequest(from, intent.getStringExtra("message"), Arrays.asList(ids));
        return new JSONObject().put("request_id", requestId).put("to", recipients);
    }

    private static final class DaemonError extends Exception {
        final int code;

        DaemonError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
