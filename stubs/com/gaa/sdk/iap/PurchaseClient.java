// Stands in for ONE store IAP's PurchaseClient (not served): an in-memory store shared by all
// clients. Its catalogue is empty and every purchase ends cancelled (code 1) until a test's own
// call adds a product (addProduct) or makes the user pay (setUserPays). Every paid purchase is kept
// for the server's receipt check (paidPurchase).
package com.gaa.sdk.iap;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PurchaseClient {
    public static final String STORE_CODE = "STANDIN";

    private static final Map<String, ProductDetail> catalogue = new LinkedHashMap<>();
    private static final List<PurchaseData> owned = new ArrayList<>();
    private static final Map<String, PurchaseData> paid = new LinkedHashMap<>();
    private static boolean userPays;

    public interface StoreInfoListener {
        void onStoreInfoResponse(IapResult result, String storeCode);
    }

    public interface IapResultListener {
        void onResponse(IapResult result);
    }

    public interface PurchasesListener {
        void onPurchasesResponse(IapResult result, List<PurchaseData> purchases);
    }

    public interface ProductDetailsListener {
        void onProductDetailsResponse(IapResult result, List<ProductDetail> details);
    }

    public interface PurchaseDataListener {
        void onResponse(IapResult result, PurchaseData purchase);
    }

    private final PurchasesUpdatedListener listener;
    private boolean ready;

    private PurchaseClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public PurchaseClient build() {
            return new PurchaseClient(listener);
        }
    }

    /** Test-facing: puts a product in the store's catalogue. */
    public static synchronized void addProduct(ProductDetail product) {
        catalogue.put(product.getProductId(), product);
    }

    /** Test-facing: whether the user pays in the purchase flow from now on. */
    public static synchronized void setUserPays(boolean pays) {
        userPays = pays;
    }

    /**
     * Becomes ready at once and reports success before returning, without binding to any store
     * service as ONE store's client does.
     */
    public void startConnection(PurchaseClientStateListener stateListener) {
        ready = true;
        stateListener.onSetupFinished(new IapResult(0, ""));
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Always answers the fixed STORE_CODE, where ONE store's client gets the code from its
     * service.
     */
    public void getStoreInfoAsync(StoreInfoListener storeInfoListener) {
        storeInfoListener.onStoreInfoResponse(new IapResult(0, ""), STORE_CODE);
    }

    /**
     * Shows no payment screen: the outcome comes from the in-memory catalogue and userPays, and it
     * reaches the listener before this method returns. ONE store's client opens its payment screen
     * and reports the outcome later.
     */
    public IapResult launchPurchaseFlow(Activity activity, PurchaseFlowParams params) {
        IapResult result;
        List<PurchaseData> purchases = null;
        synchronized (PurchaseClient.class) {
            ProductDetail product = catalogue.get(params.productId);
            if (product == null) {
                result = new IapResult(4, "product not found: " + params.productId);
            } else if (!userPays) {
                result = new IapResult(1, "user cancelled");
            } else {
                PurchaseData purchase = new PurchaseData(product.getProductId(), product.getType(), UUID.randomUUID().toString(),
                        UUID.randomUUID().toString(), params.quantity, params.developerPayload);
                owned.add(purchase);
                paid.put(purchase.getOrderId(), purchase);
                purchases = new ArrayList<>();
                purchases.add(purchase);
                result = new IapResult(0, "");
            }
        }
        listener.onPurchasesUpdated(result, purchases);
        return result;
    }

    /** The store's purchase check for its servers: the paid purchase whose signed data this is, or null. */
    public static synchronized PurchaseData paidPurchase(String originalJson, String signature) throws org.json.JSONException {
        PurchaseData purchase = paid.get(new org.json.JSONObject(originalJson).optString("orderId"));
        return purchase != null && PurchaseData.sign(originalJson).equals(signature) ? purchase : null;
    }

    public void launchManageSubscription(Activity activity, PurchaseData purchaseData) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("onestore://subscriptions")));
    }

    /**
     * Answers success with no install or update screen, where ONE store's client may lead the user
     * to install or update the ONE store app.
     */
    public void launchUpdateOrInstallFlow(Activity activity, IapResultListener resultListener) {
        resultListener.onResponse(new IapResult(0, ""));
    }

    /** Type "all", "inapp" or "subscription". */
    public void queryPurchasesAsync(String productType, PurchasesListener purchasesListener) {
        List<PurchaseData> found = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (PurchaseData purchase : owned) {
                if ("all".equals(productType) || productType.equals(purchase.getProductType())) {
                    found.add(purchase);
                }
            }
        }
        purchasesListener.onPurchasesResponse(new IapResult(0, ""), found);
    }

    public void queryProductDetailsAsync(ProductDetailsParams params, ProductDetailsListener detailsListener) {
        List<ProductDetail> found = new ArrayList<>();
        synchronized (PurchaseClient.class) {
            for (String id : params.productIdList) {
                ProductDetail product = catalogue.get(id);
                if (product != null && ("all".equals(params.productType) || params.productType.equals(product.getType()))) {
                    found.add(product);
                }
            }
        }
        detailsListener.onProductDetailsResponse(new IapResult(0, ""), found);
    }

    public void consumeAsync(ConsumeParams params, PurchaseDataListener consumeListener) {
        boolean removed;
        synchronized (PurchaseClient.class) {
            removed = "inapp".equals(params.purchaseData.getProductType()) && owned.remove(params.purchaseData);
        }
        consumeListener.onResponse(removed ? new IapResult(0, "") : new IapResult(8, "not owned"), params.purchaseData);
    }

    public void acknowledgeAsync(AcknowledgeParams params, PurchaseDataListener acknowledgeListener) {
        boolean found;
        synchronized (PurchaseClient.class) {
            found = owned.contains(params.purchaseData);
            params.purchaseData.acknowledged |= found;
        }
        acknowledgeListener.onResponse(found ? new IapResult(0, "") : new IapResult(8, "not owned"), params.purchaseData);
    }
}
