// Stands in for ONE store IAP's PurchaseData (not served): a paid purchase; state 0 is purchased.
package com.gaa.sdk.iap;

import android.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class PurchaseData {
    private final String productId;
    private final String productType;
    private final String orderId;
    private final String purchaseToken;
    private final int quantity;
    private final String developerPayload;
    boolean acknowledged;

    PurchaseData(String productId, String productType, String orderId, String purchaseToken, int quantity, String developerPayload) {
        this.productId = productId;
        this.productType = productType;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.quantity = quantity;
        this.developerPayload = developerPayload;
    }

    String getProductType() {
        return productType;
    }

    /**
     * Always 0 here, where ONE store's PurchaseData reads the state from the purchase's JSON.
     */
    public int getPurchaseState() {
        return 0;
    }

    public String getProductId() {
        return productId;
    }

    public String getOrderId() {
        return orderId;
    }

    public int getQuantity() {
        return quantity;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", productId).put("orderId", orderId).put("purchaseToken", purchaseToken)
                    .put("purchaseState", 0).put("quantity", quantity).put("developerPayload", developerPayload)
                    .put("acknowledgeState", acknowledged ? 1 : 0).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getSignature() {
        return sign(getOriginalJson());
    }

    /**
     * A Base64 SHA-256 digest of the JSON; ONE store instead signs purchase data with its own key,
     * to be checked with the app's public key.
     */
    static String sign(String originalJson) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(originalJson.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(hash, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
