/*
 * Callback that receives a products request's response together with the purchases it loaded.
 */
package games.my.mrgs.billing.internal;

import androidx.annotation.NonNull;

import java.util.List;

public interface ProductsListener {

    void onProductsLoaded(@NonNull BillingResponse response, @NonNull List<Purchase> purchases);

}
