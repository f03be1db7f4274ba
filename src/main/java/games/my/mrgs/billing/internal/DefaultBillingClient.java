/*
 * Concrete billing client that hands product loading to a background loader and purchase results
 * to a broadcast-based registrar. A purchase starts by packing the request into a bundle and
 * opening the billing activity. Results arrive later through the registrar's receiver, which
 * listens only after start() has been called.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import games.my.mrgs.billing.internal.mygames.MyGamesBillingActivity;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

@SuppressWarnings("WeakerAccess")
final class DefaultBillingClient extends BillingClient {

    private final ProductsLoader        loader;
    private final PurchaseUpdateRegistrar registrar;

    /**
     * Only the registrar uses the context; the loader needs just the rest client and the host.
     */
    DefaultBillingClient(Context context, RestClient restClient, MRGSHost host, ProductsListener listener) {
        loader = new ProductsLoader(restClient, host);
        registrar = new PurchaseUpdateRegistrar(context, listener);
    }

    @Override
    public final void start() {
        registrar.register();
    }

    @Override
    public final void launchPurchaseFlow(Activity activity, PurchaseRequest request) {
        // Every value is copied as a string, and optional request fields that were never set go in
        // as null.
        Bundle bundle = new Bundle(12);
        bundle.putString("product_id", request.getProduct().getProductId());
        bundle.putString("market_url", request.getProduct().getLinkToMarket());
        bundle.putString("app_id", request.getAppId());
        bundle.putString("user_id", request.getUserId());
        bundle.putString("developer_payload", request.getDeveloperPayload());
        bundle.putString("mygames_auth_token", request.getMygamesAuthToken());
        bundle.putString("device_id", request.getDeviceId());
        bundle.putString("country", request.getCountry());
        bundle.putString("language", request.getLanguage());
        bundle.putString("app_version_name", request.getAppVersionName());
        bundle.putString("app_version_code", request.getAppVersionCode());
        bundle.putString("app_store_title_key", request.getAppStoreTitleKey());
        bundle.putString("app_appsflyer_id", request.getAppsFlyerId());

        Intent intent = new Intent(activity, MyGamesBillingActivity.class);
        // The whole bundle travels under the single extra key "product.data", so the activity has
        // to read it from there.
        intent.putExtra("product.data", bundle);

        activity.startActivity(intent);
    }

    @Override
    public final void loadProducts(ProductsRequest request, SkuDetailsListener listener) {
        loader.loadProducts(request, listener);
    }

}
