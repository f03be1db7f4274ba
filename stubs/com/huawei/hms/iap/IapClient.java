// Stands in for Huawei IAP's IapClient (not served): an in-memory store. Its catalogue is empty
// and nobody has paid until a test's own call adds a product (addProduct) or answers the pay screen
// as paid (answerPurchase). Price types: 0 consumable, 1 non-consumable, 2 subscription. isEnvReady
// fails (60050, not signed in) until a test's own call signs a Huawei ID in (signIn). Every paid
// purchase is kept for the server's receipt check (paidPurchase).
package com.huawei.hms.iap;

import android.content.Intent;
import android.util.Base64;

import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapClient {
    public static final String ACTION_PURCHASE = "standin.huawei.iap.PURCHASE";
    public static final String ACTION_STORE = "standin.huawei.iap.STORE";
    public static final int USER_CANCELLED = 60000;

    private final Map<String, ProductInfo> catalogue = new LinkedHashMap<>();
    private final List<JSONObject> owned = new ArrayList<>();
    private final Map<String, JSONObject> paidOrders = new LinkedHashMap<>();
    private String signedInId;

    IapClient() {
    }

    /** Test-facing: puts a product in the store's catalogue. */
    public synchronized void addProduct(ProductInfo product) {
        catalogue.put(product.getProductId(), product);
    }

    /**
     * Test-facing: the user's answer on the pay screen opened with {@code purchaseScreen}. Paid
     * makes the purchase owned; returns the screen's result data.
     */
    public synchronized Intent answerPurchase(Intent purchaseScreen, boolean paid) throws JSONException {
        if (!paid) {
            return new Intent().putExtra("returnCode", USER_CANCELLED).putExtra("errMsg", "user cancelled");
        }
        JSONObject purchase = new JSONObject()
                .put("productId", purchaseScreen.getStringExtra("productId"))
                .put("priceType", purchaseScreen.getIntExtra("priceType", 0))
                .put("developerPayload", purchaseScreen.getStringExtra("developerPayload"))
                .put("orderId", UUID.randomUUID().toString())
                .put("purchaseToken", UUID.randomUUID().toString())
                .put("purchaseState", 0);
        owned.add(purchase);
        paidOrders.put(purchase.getString("orderId"), purchase);
        return new Intent().putExtra("returnCode", 0)
                .putExtra("inAppPurchaseData", purchase.toString())
                .putExtra("inAppDataSignature", digest(purchase.toString()));
    }

    /** The store's order check for its servers: the paid purchase that data signed by the store is, or null. */
    public synchronized JSONObject paidPurchase(String data, String signature) throws JSONException {
        JSONObject purchase = paidOrders.get(new JSONObject(data).optString("orderId"));
        return purchase != null && purchase.toString().equals(data) && digest(data).equals(signature) ? purchase : null;
    }

    public void enablePendingPurchase() {
        // This store never leaves a purchase pending, so there is nothing to switch on.
    }

    /** Test-facing: signs the Huawei ID in, as the HMS sign-in screen does. */
    public synchronized void signIn(String huaweiId) {
        signedInId = huaweiId;
    }

    /**
     * showLogin is not used: without a signed-in ID this always fails, whereas HMS can bring up
     * its sign-in screen when showLogin is true.
     */
    public synchronized Task<IsEnvReadyResult> isEnvReady(boolean showLogin) {
        if (signedInId == null) {
            return Task.forException(new IapApiException(new Status(60050, "HUAWEI ID not signed in", null)));
        }
        return Task.forResult(new IsEnvReadyResult(0, new Status(0, "success", null), ""));
    }

    public synchronized Task<ProductInfoResult> obtainProductInfo(ProductInfoReq req) {
        List<ProductInfo> found = new ArrayList<>();
        for (String id : req.getProductIds()) {
            ProductInfo product = catalogue.get(id);
            if (product != null && product.getPriceType() == req.getPriceType()) {
                found.add(product);
            }
        }
        return Task.forResult(new ProductInfoResult(found));
    }

    public synchronized Task<PurchaseIntentResult> createPurchaseIntent(PurchaseIntentReq req) {
        ProductInfo product = catalogue.get(req.getProductId());
        if (product == null || product.getPriceType() != req.getPriceType()) {
            return Task.forException(new IapApiException(new Status(1, "product not found: " + req.getProductId(), null)));
        }
        Intent payScreen = new Intent(ACTION_PURCHASE)
                .putExtra("productId", req.getProductId())
                .putExtra("priceType", req.getPriceType())
                .putExtra("developerPayload", req.getDeveloperPayload());
        return Task.forResult(new PurchaseIntentResult(new Status(0, "success", payScreen)));
    }

    public synchronized Task<OwnedPurchasesResult> obtainOwnedPurchases(OwnedPurchasesReq req) {
        List<String> data = new ArrayList<>();
        List<String> items = new ArrayList<>();
        List<String> signatures = new ArrayList<>();
        for (JSONObject purchase : owned) {
            if (purchase.optInt("priceType") == req.getPriceType()) {
                data.add(purchase.toString());
                items.add(purchase.optString("productId"));
                signatures.add(digest(purchase.toString()));
            }
        }
        return Task.forResult(new OwnedPurchasesResult(data, items, signatures));
    }

    public synchronized Task<ConsumeOwnedPurchaseResult> consumeOwnedPurchase(ConsumeOwnedPurchaseReq req) {
        for (Iterator<JSONObject> it = owned.iterator(); it.hasNext(); ) {
            JSONObject purchase = it.next();
            if (purchase.optString("purchaseToken").equals(req.getPurchaseToken()) && purchase.optInt("priceType") == 0) {
                it.remove();
                return Task.forResult(new ConsumeOwnedPurchaseResult());
            }
        }
        return Task.forException(new IapApiException(new Status(1, "no consumable purchase with this token", null)));
    }

    public Task<StartIapActivityResult> startIapActivity(StartIapActivityReq req) {
        return Task.forResult(new StartIapActivityResult(new Intent(ACTION_STORE).putExtra("type", req.getType())));
    }

    /**
     * Only the purchase data, signature and error message extras are read; unlike HMS, the
     * returnCode extra is not copied into the result.
     */
    public PurchaseResultInfo parsePurchaseResultInfoFromIntent(Intent data) {
        PurchaseResultInfo info = new PurchaseResultInfo();
        if (data == null) {
            info.setErrMsg("no result");
            return info;
        }
        info.setInAppPurchaseData(data.getStringExtra("inAppPurchaseData"));
        info.setInAppDataSignature(data.getStringExtra("inAppDataSignature"));
        info.setErrMsg(data.getStringExtra("errMsg"));
        return info;
    }

    /**
     * Signatures here are an unkeyed SHA-256 hash in Base64, whereas HMS signs purchase data with
     * an RSA key whose public half the app verifies against.
     */
    private static String digest(String data) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(data.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
