/*
 * Wraps one purchase as a JSON object parsed from text and reads its fields on demand. Identity is
 * defined by the serialized JSON text.
 */
package games.my.mrgs.billing.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class Purchase {

    private final JSONObject json;


    /**
     * Invalid JSON text throws JSONException, and callers must handle it.
     */
    Purchase(String json) throws JSONException {
        this.json = new JSONObject(json);
    }

    public final String getOrderId() {
        return this.json.optString("orderId");
    }

    public final String getJsonString() {
        return this.json.toString();
    }

    public final int getPurchaseState() {
        // Returns 1 when the purchaseState key is missing or cannot be read as a number.
        return this.json.optInt("purchaseState", 1);
    }

    public final String getProductId() {
        return this.json.optString("productId");
    }

    @Override
    public final boolean equals(Object otherObject) {
        if (this == otherObject) {
            return true;
        } else if (!(otherObject instanceof Purchase)) {
            return false;
        } else {
            Purchase otherPurchase = (Purchase)otherObject;
            // Two purchases are equal only when their serialized JSON strings match exactly.
            // hashCode uses the same string, so equal purchases share a hash.
            return TextUtils.equals(this.json.toString(), otherPurchase.json.toString());
        }
    }

    @Override
    public final int hashCode() {
        return this.json.toString().hashCode();
    }

    @Override
    public final String toString() {
        return "Purchase. Json: " + this.json.toString();
    }

}
