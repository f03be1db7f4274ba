/*
 * Reads one purchase record from a JSON object into fixed fields and refuses records without a
 * product id. Price and currency come from a nested purchasePrice object. The source object is
 * kept for callers that need the raw data.
 */
package games.my.mrgs.billing.internal;

import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

public final class PurchaseInfo {

    private final JSONObject json;
    private final String     productId;
    private final String     paymentId;
    private final String     token;
    private final String     price;
    private final String     currency;
    private final long       purchaseTime;
    private final boolean    consumed;
    private final String     signedRequest;
    private final String     developerPayload;
    /**
     * Set only through setType and read only by toString, which prints null until it is set.
     */
    @Deprecated
    private       String     type;

    /**
     * The id is read from the key "productID" with capital letters, unlike Purchase, which reads
     * "productId".
     */
    private PurchaseInfo(JSONObject json) {
        this.json = json;
        this.productId = json.optString("productID", "");

        // An absent productID defaults to an empty string and is rejected here with
        // IllegalArgumentException.
        if (MRGSStringUtils.isEmpty(productId)) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        this.paymentId = MRGSJson.optString(json, "paymentID");
        // A missing purchaseTime gives 0, and a missing isConsumed gives false.
        this.purchaseTime = json.optLong("purchaseTime");
        this.token = MRGSJson.optString(json, "purchaseToken");
        this.signedRequest = MRGSJson.optString(json, "signedRequest");
        this.developerPayload = MRGSJson.optString(json, "developerPayload");
        this.consumed = json.optBoolean("isConsumed");
        // Without a purchasePrice object, both price and currency are empty strings rather than
        // null.
        JSONObject price = json.optJSONObject("purchasePrice");
        this.price = price != null ? MRGSJson.optString(price, "amount") : "";
        this.currency = price != null ? MRGSJson.optString(price, "currency") : "";
    }

    public static PurchaseInfo from(JSONObject json) {
        return new PurchaseInfo(json);
    }


    public final String getDeveloperPayload() {
        return developerPayload;
    }

    /**
     * Returns the JSON object that was passed to from(), not a copy, so changes made through
     * either reference affect the same object.
     */
    public final JSONObject getOriginalPurchase() {
        return json;
    }

    public final String getPaymentId() {
        return paymentId;
    }

    public final String getPrice() {
        return price;
    }

    public final String getPurchaseToken() {
        return token;
    }

    public final String getSignedRequest() {
        return signedRequest;
    }

    public final String getProductId() {
        return productId;
    }

    public final boolean isConsumed() {
        return consumed;
    }

    @Override
    public final String toString() {
        return "Purchase{originalPurchase=" + this.json + ", sku='" + this.productId + '\'' + ", paymentId='" + this.paymentId + '\'' + ", price='" + this.price + '\'' + ", currency='" + this.currency + '\'' + ", purchaseTime=" + this.purchaseTime + ", purchaseToken='" + this.token + '\'' + ", signedRequest='" + this.signedRequest + '\'' + ", developerPayload='" + this.developerPayload + '\'' + ", isConsumed=" + this.consumed + ", type='" + this.type + '\'' + '}';
    }

    public final String getCurrency() {
        return currency;
    }

    @Deprecated
    public final void setType(String type) {
        this.type = type;
    }

}
