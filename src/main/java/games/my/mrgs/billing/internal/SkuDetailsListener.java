package games.my.mrgs.billing.internal;

import java.util.List;

/**
 * Receives the products the server returns for a products request.
 */
public interface SkuDetailsListener {
    /**
     * Gets the response status together with the title and products for that request.
     */
    void onSkuDetailsResult(BillingResponse result, String title, List<ProductDetailsJson> products);
}
