// Stands in for ONE store IAP's ProductDetail (not served): one catalogue entry; type "inapp" or
// "subscription"; the price is a plain number.
package com.gaa.sdk.iap;

import org.json.JSONException;
import org.json.JSONObject;

import java.math.BigDecimal;

public class ProductDetail {
    private final String productId;
    private final String title;
    private final long priceAmountMicros;
    private final String priceCurrencyCode;
    private final String type;

    /**
     * Built from separate fields here; ONE store's ProductDetail is made by the library from the
     * JSON the store sends.
     */
    public ProductDetail(String productId, String title, long priceAmountMicros, String priceCurrencyCode, String type) {
        this.productId = productId;
        this.title = title;
        this.priceAmountMicros = priceAmountMicros;
        this.priceCurrencyCode = priceCurrencyCode;
        this.type = type;
    }

    public String getProductId() {
        return productId;
    }

    public String getTitle() {
        return title;
    }

    public String getPrice() {
        return BigDecimal.valueOf(priceAmountMicros).movePointLeft(6).stripTrailingZeros().toPlainString();
    }

    public String getPriceAmountMicros() {
        return String.valueOf(priceAmountMicros);
    }

    public String getPriceCurrencyCode() {
        return priceCurrencyCode;
    }

    public String getType() {
        return type;
    }

    public String getOriginalJson() {
        try {
            return new JSONObject().put("productId", productId).put("title", title).put("price", getPrice())
                    .put("priceAmountMicros", getPriceAmountMicros()).put("priceCurrencyCode", priceCurrencyCode)
                    .put("type", type).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
