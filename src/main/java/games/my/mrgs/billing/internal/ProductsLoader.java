/*
 * Fetches product details for a request on a background thread and hands the result back on the
 * main thread. Each call posts a form request to the host's products URL and parses the JSON reply
 * into product details and a window title. It then calls the listener once: with code 0 on
 * success, or with code 6 and the failure message otherwise.
 */
package games.my.mrgs.billing.internal;

import android.os.Handler;
import android.os.Looper;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProductsLoader {

    /**
     * Posts the listener callbacks to the main looper, so listeners never run on executor threads.
     */
    private final Handler         mainHandler     = new Handler(Looper.getMainLooper());
    /**
     * Up to three product loads run at once; the pool queues any further ones.
     */
    private final ExecutorService executor        = Executors.newFixedThreadPool(3);
    private final RestClient      restClient;
    private final MRGSHost        host;


    ProductsLoader(RestClient restClient, MRGSHost host) {
        this.restClient = restClient;
        this.host = host;
    }

    final void loadProducts(final ProductsRequest request, final SkuDetailsListener listener) {
        this.executor.execute(new Runnable() {
            @Override
            public final void run() {
                try {
                    // Builds one "productIds[]=<id>" pair per id, joined by ampersands; for
                    // example, ids a and b give "productIds[]=a&productIds[]=b".
                    StringBuilder productIds = new StringBuilder();

                    for (String productId : request.getProductIds()) {
                        if (productIds.length() != 0) {
                            productIds.append("&");
                        }
                        productIds.append("productIds").append("[]=").append(productId);
                    }
                    String appVersion = MRGSApplication.getInstance().getApplicationVersion();
                    // The app version is always appended, so the example becomes
                    // "productIds[]=a&productIds[]=b&appVersion=<version>". With no ids, the body
                    // starts with "&appVersion=".
                    String body = productIds.append("&").append("appVersion").append("=").append(appVersion).toString();
                    String url = host.mygamesProducts(request.getAppId());
                    HttpRequest httpRequest = new HttpRequest.Builder()
                            .url(url)
                            .post(HttpRequest.Body.create(MediaType.APPLICATION_FORM, body))
                            .build();

                    // Runs synchronously on the executor thread; a network error thrown here falls
                    // into the catch below.
                    HttpResponse response = restClient.newCall(httpRequest).execute();

                    // An unsuccessful status is turned into an exception, so this failure path
                    // ends in the same catch block and is reported with code 6.
                    if (!response.isSuccessful()) {
                        int code = response.code();
                        String message = response.message();
                        throw new IllegalArgumentException("Http request failed, code: " + code + " message: " + message);
                    }

                    String responseBody = response.body();
                    if (MRGSStringUtils.isEmpty(responseBody)) {
                        throw new IllegalArgumentException("Http body is empty");
                    }

                    // The reply must have the shape {"response": {"products": [...],
                    // "windowTitle": ...}}. A missing or wrongly typed response object or products
                    // array throws and is reported as an error.
                    JSONObject root = new JSONObject(responseBody);
                    if (!root.has("response")) {
                        throw new IllegalArgumentException("Response is null");
                    }

                    JSONObject responseObject = root.getJSONObject("response");
                    if (!responseObject.has("products")) {
                        throw new IllegalArgumentException("Products is null");
                    }

                    JSONArray jsonProducts = responseObject.getJSONArray("products");
                    final ArrayList<ProductDetailsJson> products = new ArrayList<>(jsonProducts.length());

                    for(int i = 0; i < jsonProducts.length(); i++) {
                        // Each array element is taken as text and handed to ProductDetailsJson, so
                        // one bad element fails the whole load.
                        ProductDetailsJson details = new ProductDetailsJson(jsonProducts.getString(i));
                        products.add(details);
                    }

                    // optString returns an empty string when windowTitle is absent, so the success
                    // callback gets an empty title rather than null in that case.
                    final String windowTitle = responseObject.optString("windowTitle");

                    final BillingResponse billingResponse = new BillingResponse.BillingResponseBuilder()
                            .setMessage("OK")
                            .setCode(0)
                            .build();
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onSkuDetailsResult(billingResponse, windowTitle, products);
                        }
                    });
                } catch (final Throwable e) {
                    String message = e.getMessage();
                    // Exceptions without a message are reported as "Unknown error".
                    if (message == null) {
                        message = "Unknown error";
                    }
                    final BillingResponse billingResponse = new BillingResponse.BillingResponseBuilder()
                            .setMessage(message)
                            .setCode(6)
                            .build();
                    mainHandler.post(new Runnable() {
                        @Override
                        public final void run() {
                            listener.onSkuDetailsResult(billingResponse, null, null);
                        }
                    });
                }
            }
        });
    }

}
