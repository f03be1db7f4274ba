/*
 * Adapts a ProductDetailsJson into the product type the billing code caches. The private
 * constructor, reached through create, copies the raw JSON, a parsed map, ID, localized price,
 * micros as a string, currency, title and description into inherited fields. It also keeps the
 * source details, which purchase requests are built from.
 */
package games.my.mrgs.billing;

import games.my.mrgs.billing.internal.ProductDetailsJson;
import games.my.mrgs.utils.MRGSJson;

final class SkuProduct extends PlaceholderProduct {

    private final ProductDetailsJson details;

    public static SkuProduct create(ProductDetailsJson details) {
        return new SkuProduct(details);
    }

    private SkuProduct(ProductDetailsJson details) {
        this.details = details;

        originalJson = details.getRawJson();
        productMap = MRGSJson.mapWithString(originalJson);

        sku = details.getProductId();
        price = details.getLocalizedPrice();
        priceMicros = String.valueOf(details.getPriceAmountMicros());
        currency = details.getPriceCurrency();
        title = details.getTitle();
        description = details.getDescription();
    }

    public final ProductDetailsJson getDetails() {
        return details;
    }
}
