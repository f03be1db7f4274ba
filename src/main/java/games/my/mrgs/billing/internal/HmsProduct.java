/*
 * Adapts a Huawei IAP ProductInfo into the shared product type. At construction it copies the id,
 * name, description, prices and currency into inherited fields, and it keeps the source object for
 * callers that need store-specific data.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import com.huawei.hms.iap.entity.ProductInfo;

import games.my.mrgs.billing.PlaceholderProduct;

/**
 * Product for Huawei stores, built from a {@link ProductInfo}.
 */
@Deprecated
public final class HmsProduct extends PlaceholderProduct {

    private final ProductInfo productInfo;

    private HmsProduct(@NonNull ProductInfo productInfo) {
        this.productInfo = productInfo;

        sku = productInfo.getProductId();
        title = productInfo.getProductName();
        description = productInfo.getProductDesc();
        price = productInfo.getPrice();
        originalPrice = productInfo.getOriginalLocalPrice();
        // prefer the original micro price when the store provides one
        if (productInfo.getOriginalMicroPrice() > 0) {
            // Micro prices are kept as decimal strings; for example, an original micro price of
            // 990000 becomes "990000". A value of 0 or below falls back to getMicrosPrice.
            priceMicros = Long.toString(productInfo.getOriginalMicroPrice());
        } else {
            priceMicros = Long.toString(productInfo.getMicrosPrice());
        }
        currency = productInfo.getCurrency();
    }

    public static HmsProduct fromProductInfo(@NonNull ProductInfo productInfo) {
        return new HmsProduct(productInfo);
    }

    public final ProductInfo getProductInfo() {
        return productInfo;
    }

}
