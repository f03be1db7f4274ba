/*
 * Wraps a product-details JSON string, parsed once at construction, and exposes its fields through
 * getters. Construction throws JSONException on malformed text and IllegalArgumentException when
 * productId is missing or empty. String getters return an empty string for absent keys, and
 * equality and hashing both use the serialized JSON text.
 */
package games.my.mrgs.billing.internal;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

public final class ProductDetailsJson {

    private final JSONObject details;

    ProductDetailsJson(final String history) throws JSONException {
        details = new JSONObject(history);
        if (TextUtils.isEmpty(details.optString("productId"))) {
            throw new IllegalArgumentException("SKU cannot be empty.");
        }
    }

    public String getDescription() {
        return details.optString("description");
    }

    String getLinkToMarket() {
        return details.optString("linkToMarket");
    }

    public String getRawJson() {
        return details.toString();
    }

    public String getLocalizedPrice() {
        return details.optString("localizedPrice");
    }

    public long getPriceAmountMicros() {
        // A missing or non-numeric priceAmount gives NaN, which the cast turns into 0. Otherwise
        // the value is scaled and truncated toward zero; for example, 1.5 becomes 1500000.
        return (long) (details.optDouble("priceAmount") * 1000000);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (!(obj instanceof ProductDetailsJson)) {
            return false;
        } else {
            ProductDetailsJson other = (ProductDetailsJson)obj;
            // Compares the same serialized text that hashCode hashes, so equal objects always
            // share a hash code.
            return TextUtils.equals(this.details.toString(), other.details.toString());
        }
    }

    public String getPriceCurrency() {
        return details.optString("priceCurrency");
    }

    public String getProductId() {
        return details.optString("productId");
    }

    public String getTitle() {
        return details.optString("title");
    }

    @Override
    public int hashCode() {
        return this.details.toString().hashCode();
    }

    @Override
    public String toString() {
        String json = this.details.toString();
        return json.length() != 0 ? "Product: ".concat(json) : "Product: ";
    }

}
