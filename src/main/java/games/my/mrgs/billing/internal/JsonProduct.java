package games.my.mrgs.billing.internal;

import games.my.mrgs.billing.PlaceholderProduct;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONObject;

/**
 * Product read from a JSON object.
 */
@Deprecated
public final class JsonProduct extends PlaceholderProduct {

    private JsonProduct(final JSONObject product) {
        super();
        // A missing productID becomes an empty string and is rejected below.
        sku = product.optString("productID", "");
        if (MRGSStringUtils.isEmpty(sku)) {
            // Thrown from fromJson, so callers must handle IllegalArgumentException for products
            // without an ID.
            throw new IllegalArgumentException("SKU cannot be empty.");
        }

        // Missing fields become empty strings; priceMicros is not set here.
        title = product.optString("title");
        description = product.optString("description");
        price = product.optString("price");
        currency = product.optString("priceCurrencyCode");
    }

    /**
     * Fetches a product from JSON object
     *
     * @param productsJson - parsed JSON object
     * @return JsonProduct
     */
    public static JsonProduct fromJson(final JSONObject productsJson) {
        return new JsonProduct(productsJson);
    }

}
