/*
 * Adapts a Google Play SkuDetails into a PlaceholderProduct by copying its prices, intro-offer
 * data, type and texts into the inherited fields. It also parses the original JSON into productMap
 * so the fallback getters and the token and payload lookups have data. The SkuDetails object is
 * kept for launching billing flows.
 */
package games.my.mrgs.billing;

import com.android.billingclient.api.SkuDetails;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSJson;

final class SkuDetailsProduct extends PlaceholderProduct {

    private final SkuDetails details;

    private SkuDetailsProduct(SkuDetails details) {
        this.details = details;
        String originalJson = details.getOriginalJson();
        this.originalJson = originalJson;
        this.productMap = MRGSJson.mapWithString(originalJson);
        this.sku = details.getSku();
        this.originalPrice = details.getOriginalPrice();
        // Numeric values are stored as decimal strings, for example 990000 micros becomes
        // "990000", and intro cycles 0 becomes "0".
        this.originalPriceMicros = Long.toString(details.getOriginalPriceAmountMicros());
        this.introductoryPrice = details.getIntroductoryPrice();
        this.introductoryPeriod = details.getIntroductoryPricePeriod();
        this.introductoryPriceCycles = String.valueOf(details.getIntroductoryPriceCycles());
        this.introductoryPriceMicros = Long.toString(details.getIntroductoryPriceAmountMicros());
        this.price = details.getPrice();
        this.type = details.getType();
        this.title = details.getTitle();
        this.description = details.getDescription();
        MRGSMap map = this.productMap;
        if (map != null && map.containsKey("purchaseToken")) {
            // The value is cast to String, so a non-string JSON value throws ClassCastException.
            this.purchaseToken = (String) this.productMap.valueForKey("purchaseToken");
        }
        if (map != null && map.containsKey("developerPayload")) {
            // The payload is parsed as JSON a second time, and its own inner "developerPayload"
            // key gives the final value; if that parse gives null, the default "" is kept.
            MRGSMap mapWithString = MRGSJson.mapWithString((String) this.productMap.valueForKey("developerPayload"));
            if (mapWithString != null) {
                this.developerPayload = (String) mapWithString.objectForKey("developerPayload");
            }
        }
    }

    final SkuDetails getSkuDetails() {
        return this.details;
    }

    final String getOriginalJson() {
        return this.details.getOriginalJson();
    }

    static SkuDetailsProduct fromSkuDetails(SkuDetails skuDetail) {
        return new SkuDetailsProduct(skuDetail);
    }
}
