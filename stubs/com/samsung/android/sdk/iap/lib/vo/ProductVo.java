// Stands in for the Samsung IAP helper's ProductVo (not served): one catalogue entry; type "item"
// or "subscription".
package com.samsung.android.sdk.iap.lib.vo;

import java.util.Locale;

public class ProductVo {
    private final String itemId;
    private final String itemName;
    private final String itemDesc;
    private final double itemPrice;
    private final String currencyCode;
    private final String type;
    private final boolean consumable;

    public ProductVo(String itemId, String itemName, String itemDesc, double itemPrice, String currencyCode, String type, boolean consumable) {
        this.itemId = itemId;
        this.itemName = itemName;
        this.itemDesc = itemDesc;
        this.itemPrice = itemPrice;
        this.currencyCode = currencyCode;
        this.type = type;
        this.consumable = consumable;
    }

    public String getItemId() {
        return itemId;
    }

    public String getItemName() {
        return itemName;
    }

    public String getItemDesc() {
        return itemDesc;
    }

    public double getItemPrice() {
        return itemPrice;
    }

    public String getItemPriceString() {
        return String.format(Locale.US, "%s %.2f", currencyCode, itemPrice);
    }

    public String getCurrencyCode() {
        return currencyCode;
    }

    public String getType() {
        return type;
    }

    public boolean getIsConsumable() {
        return consumable;
    }
}
