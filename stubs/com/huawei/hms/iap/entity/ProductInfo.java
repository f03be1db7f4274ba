// Stands in for Huawei IAP's ProductInfo (not served): one catalogue entry; price type 0
// consumable, 1 non-consumable, 2 subscription; prices in micro units.
package com.huawei.hms.iap.entity;

import java.util.Locale;

public class ProductInfo {
    private final String productId;
    private final int priceType;
    private final String productName;
    private final String productDesc;
    private final long microsPrice;
    private final String currency;

    public ProductInfo(String productId, int priceType, String productName, String productDesc, long microsPrice, String currency) {
        this.productId = productId;
        this.priceType = priceType;
        this.productName = productName;
        this.productDesc = productDesc;
        this.microsPrice = microsPrice;
        this.currency = currency;
    }

    public String getProductId() {
        return productId;
    }

    public int getPriceType() {
        return priceType;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductDesc() {
        return productDesc;
    }

    /**
     * Formatted here from the currency code and micros (USD with 1990000 gives "USD 1.99"), not
     * the store's own localized price string.
     */
    public String getPrice() {
        return String.format(Locale.US, "%s %.2f", currency, microsPrice / 1e6);
    }

    public String getOriginalLocalPrice() {
        return getPrice();
    }

    public long getOriginalMicroPrice() {
        return microsPrice;
    }

    public long getMicrosPrice() {
        return microsPrice;
    }

    public String getCurrency() {
        return currency;
    }
}
