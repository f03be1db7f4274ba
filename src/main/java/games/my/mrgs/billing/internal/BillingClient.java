/*
 * Abstract billing client that is created through a builder, which checks every dependency before
 * it builds the concrete client. Callers call start() to begin listening for purchase updates,
 * loadProducts() to fetch product details, and launchPurchaseFlow() to open the purchase screen.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.api.RestClient;

public abstract class BillingClient {

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public abstract void start();

    public abstract void launchPurchaseFlow(Activity activity, PurchaseRequest request);

    public abstract void loadProducts(ProductsRequest request, SkuDetailsListener listener);


    public static final class Builder {

        private final Context   context;
        private MRGSHost        host;
        private RestClient      restClient;
        private ProductsListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public final Builder setHost(MRGSHost host) {
            this.host = host;
            return this;
        }

        public final Builder setRestClient(RestClient client) {
            this.restClient = client;
            return this;
        }

        @SuppressWarnings("UnusedReturnValue")
        public final Builder setListener(ProductsListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * All four dependencies are required. They are checked in the order context, rest client,
         * host, listener, and the first one that is missing is the one reported in the
         * IllegalArgumentException.
         */
        public final BillingClient build(){
            if (context == null) {
                throw new IllegalArgumentException("Context cannot be null.");
            }
            if (restClient == null) {
                throw new IllegalArgumentException("RestClient cannot be null.");
            }
            if (host == null) {
                throw new IllegalArgumentException("MRGSHost cannot be null.");
            }
            if (listener == null) {
                throw new IllegalArgumentException("OnPurchasesUpdatedListener cannot be null.");
            }

            // The listener passed here receives purchase updates only after start() has been
            // called on the returned client.
            return new DefaultBillingClient(context, restClient, host, listener);
        }
    }

}
