/*
 * Holds the data of one billing product in protected string fields that subclasses fill in, and
 * exposes them through final getters. Most fields default to "" and the type defaults to "cons".
 * Currency and price micros fall back to the parsed product map when their own field is empty.
 * Equality and hash code depend only on the SKU, and toString lists the main text fields that are
 * not null.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.utils.MRGSStringUtils;

public class PlaceholderProduct implements MRGSBillingProduct {

    @Deprecated
    protected String developerPayload = "";
    protected String introductoryPrice = "";
    protected String originalPrice = "";

    @Deprecated
    protected MRGSMap productMap = new MRGSMap();

    @Deprecated
    protected String purchaseToken = "";
    protected String sku = "";
    protected String type = "cons";
    protected String price = "";
    protected String priceMicros = "";
    protected String originalPriceMicros = "";
    protected String title = "";
    protected String description = "";
    protected String introductoryPriceMicros = "";
    protected String introductoryPriceCycles = "";
    protected String introductoryPeriod = "";
    protected String currency = "";

    /**
     * Not returned by any getter here; PurchaseDetailsFactory reads it directly to build a
     * transaction.
     */
    @Deprecated
    protected String transactionId = "";

    @Deprecated
    protected String orderId = "";
    /**
     * Also read directly by PurchaseDetailsFactory as the raw purchase result.
     */
    protected String originalJson = "";

    public PlaceholderProduct() {
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getCurrency() {
        // The field takes priority. If it is empty, for example "", a map entry
        // "price_currency_code" -> "USD" gives "USD", and with no entry the result is "".
        if (!MRGSStringUtils.isEmpty(this.currency)) {
            return this.currency;
        }
        MRGSMap map = this.productMap;
        Object currencyCode = map != null ? map.get("price_currency_code") : null;
        return currencyCode != null ? currencyCode.toString() : "";
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getDescription() {
        return this.description;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getIntroductoryPeriod() {
        return this.introductoryPeriod;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getIntroductoryPrice() {
        return this.introductoryPrice;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getIntroductoryPriceCycles() {
        return this.introductoryPriceCycles;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getIntroductoryPriceMicros() {
        return this.introductoryPriceMicros;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getOriginalPrice() {
        return this.originalPrice;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getOriginalPriceMicros() {
        return this.originalPriceMicros;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getPrice() {
        return this.price;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getPriceMicros() {
        // Same fallback as getCurrency, using the map key "price_amount_micros". A numeric map
        // value is returned through toString, so 990000 becomes "990000".
        if (!MRGSStringUtils.isEmpty(this.priceMicros)) {
            return this.priceMicros;
        }
        MRGSMap map = this.productMap;
        Object micros = map != null ? map.get("price_amount_micros") : null;
        return micros != null ? micros.toString() : "";
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getSku() {
        return this.sku;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getTitle() {
        return this.title;
    }

    @Override // games.my.mrgs.billing.MRGSBillingProduct
    public final String getType() {
        return this.type;
    }

    /**
     * Consistent with equals because both use only sku; a null sku hashes to 0.
     */
    @Override // java.lang.Object
    public final int hashCode() {
        String sku = this.sku;
        if (sku != null) {
            return sku.hashCode();
        }
        return 0;
    }

    /**
     * Fields that are null are left out, but empty strings are printed. Micros, currency and the
     * payload fields never appear.
     */
    @Override // java.lang.Object
    public final String toString() {
        StringBuilder sb = new StringBuilder("MRGSBankProduct = {");
        if (this.sku != null) {
            sb.append("  sku = ");
            sb.append(this.sku);
            sb.append(";\n");
        }
        if (this.price != null) {
            sb.append("  price = ");
            sb.append(this.price);
            sb.append(";\n");
        }
        if (this.originalPrice != null) {
            sb.append("  originalPrice = ");
            sb.append(this.originalPrice);
            sb.append(";\n");
        }
        if (this.introductoryPrice != null) {
            sb.append("  introductoryPrice = ");
            sb.append(this.introductoryPrice);
            sb.append(";\n");
        }
        if (this.introductoryPeriod != null) {
            sb.append("  introductoryPeriod = ");
            sb.append(this.introductoryPeriod);
            sb.append(";\n");
        }
        if (this.title != null) {
            sb.append("  title = ");
            sb.append(this.title);
            sb.append(";\n");
        }
        if (this.type != null) {
            sb.append("  type = ");
            sb.append(this.type);
            sb.append(";\n");
        }
        if (this.description != null) {
            sb.append("  description = ");
            sb.append(this.description);
            sb.append(";\n");
        }
        sb.append("}\n");
        return sb.toString();
    }

    /**
     * The other fields keep their defaults, so getType() returns "cons" and getPrice() returns "".
     */
    public PlaceholderProduct(String sku) {
        this.sku = sku;
    }

    @Override // java.lang.Object
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        // The getClass comparison, not instanceof, means a subclass instance never equals a plain
        // PlaceholderProduct, even when both have the same SKU.
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        String sku = this.sku;
        String otherSku = ((PlaceholderProduct) obj).sku;
        return sku != null ? sku.equals(otherSku) : otherSku == null;
    }
}
