package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public interface MRGSBillingProduct {

    /**
     * Product type values returned by getType.
     */
    String CONS = "cons"; // CONSUMABLE_PRODUCT
    String NONCONS = "noncons"; // NON_CONSUMABLE_PRODUCT
    String SUBS = "subs"; // SUBSCRIPTION_PRODUCT


    @NonNull
    String getSku();

    @NonNull
    String getType();

    /**
     * Currency of the product price.
     */
    @NonNull
    String getCurrency();

    /**
     * Price of this product.
     */
    @NonNull
    String getPrice();

    /**
     * Price of this product in micros.
     */
    @NonNull
    String getPriceMicros();

    /**
     * Description of the product.
     */
    @Nullable
    String getDescription();

    /**
     * Title of the product.
     */
    @NonNull
    String getTitle();

    @Nullable
    String getIntroductoryPrice();

    @Nullable
    String getIntroductoryPriceMicros();

    @Nullable
    String getIntroductoryPeriod();

    @Nullable
    String getIntroductoryPriceCycles();

    @Nullable
    String getOriginalPrice();

    @Nullable
    String getOriginalPriceMicros();
}
