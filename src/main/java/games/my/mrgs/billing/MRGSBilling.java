package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.List;

/**
 * The MRGSBilling is manage any billing services.
 * You can use Google Play, Huawei AppGallery, Samsung, Amazon, Facebook Cloud or OneStore billing.
 * @see MRGSMyGamesBilling
 */
@SuppressWarnings("unused")
public abstract class MRGSBilling {
    /**
     * When the billing is unknown.
     * Value is {@code unknown}.
     */
    public static final String BILLING_UNKNOWN = "unknown";

    /**
     * When using with Google billing(Google Play Store).
     * Value is {@code google}.
     */
    public static final String BILLING_GOOGLE = "google";
    /**
     * When using with Huawei billing(AppGallery Store)
     */
    public static final String BILLING_HUAWEI = "huawei";
    /**
     * When using with Samsung billing(Samsung Store)
     */
    public static final String BILLING_SAMSUNG = "samsung";

    /**
     * When using with Amazon billing(Amazon Store)
     */
    public static final String BILLING_AMAZON = "amazon";

    /**
     * When using with Facebook cloud billing(Facebook Cloud Store).
     */
    public static final String BILLING_FACEBOOK_CLOUD = "facebook-cloud";

    /**
     * When using with OneStore billing.
     */
    public static final String BILLING_ONE_STORE = "onestore";

    /**
     * Returns current used billing name.
     * @return current billing name.
     */
    @NonNull
    public abstract String getBillingName();

    /**
     * Retrieves information about all loaded products.
     * @return list of billing products.
     * @see #requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest)
     */
    @NonNull
    public abstract List<MRGSBillingProduct> getLoadedProducts();

    /**
     * Returns information about one product from loaded products.
     * @param sku unique product identifier
     * @return information about requested product.
     */
    @Nullable
    public abstract MRGSBillingProduct getProductInfo(@NonNull String sku);

    /**
     * Initiate purchase flow.
     * @param sku product identifier.
     * @see #buyItem(String, String) to set custom developer payload.
     */
    public abstract void buyItem(@NonNull String sku);

    /**
     * Initiate purchase flow.
     * @param sku product identifier.
     * @param developerPayload your custom field, for example, your player id or some application data.
     */
    public abstract void buyItem(@NonNull String sku, @Nullable String developerPayload);

    /**
     * Initiate purchase flow for the given purchase request.
     * @param purchaseRequest the bank product request object.
     */
    public abstract void buyItem(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest);

    /**
     * Restores purchases.
     * @param userInitiated pass {@code true} if the caller is clicking on the "Restore button" on your UI, otherwise pass {@code false}.
     * @see #restoreTransaction()
     */
    public abstract void autoRestoreTransactions(boolean userInitiated);

    /**
     * Restores purchases.
     * @see #autoRestoreTransactions(boolean)
     */
    public abstract void restoreTransaction();

    /**
     * Gets the current status of the billing for the device.
     * @param context the current context.
     * @param callback the callback for the result.
     */
    public abstract void isBillingAvailable(@NonNull Context context, @NonNull MRGSBillingAvailableCallback callback);

    /**
     * Gets the current status of the billing for the device.
     * @param context the current context.
     * @return {@code true} if billing can be used, otherwise {@code false}.
     */
    public abstract boolean isBillingAvailable(@NonNull Context context);

    /**
     * Notifies the MRGS server that the purchase has been consumed.
     * @param transactionId transaction identifier.
     * @param sku transaction product id.
     */
    @SuppressWarnings({"SameParameterValue", "WeakerAccess"})
    public final void notifyMRGSAboutConsume(@NonNull String transactionId, @NonNull String sku) {
        // Only the transaction id and sku are checked, and each failure logs and returns before
        // anything is queued.
        MRGSLog.function(true);
        // The log texts swap the two names: this branch checks transactionId, the next checks sku.
        if (MRGSStringUtils.isEmpty(transactionId)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: sku cannot be null or empty.");
            return;
        }
        if (MRGSStringUtils.isEmpty(sku)) {
            MRGSLog.error("#notifyMRGSAboutConsume failed, cause: transactionId cannot be null or empty.");
            return;
        }

        MRGSMap request = new MRGSMap();
        request.put("GET", new MRGSMap("action", "BankFinishReceipt"));

        MRGSMap postParams = new MRGSMap();
        // The server field "transactionId" receives the sku, while the transaction id goes in
        // "transactionIdentifier".
        postParams.put("transactionIdentifier", transactionId);
        postParams.put("transactionId", sku);
        postParams.put("platform", "Android");
        request.put("POST", postParams);

        MRGSMap sendingParams = new MRGSMap();
        // Queued with SEND_NOW and SECURE, so it is sent straight away over the secure channel
        // instead of waiting in the batch.
        sendingParams.put("SEND_NOW", Boolean.TRUE);
        sendingParams.put("SECURE", Boolean.TRUE);
        request.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(request);
    }

    /**
     * Initiate to open UI flow for edit subscriptions.
     * @param activity activity that will call for result.
     */
    public abstract void openSubscriptionManager(@NonNull Activity activity);

    /**
     * Sets a listener for receives notifications when a purchase status is changed.
     *
     * @param listener the listener from UI.
     */
    public abstract void setDelegate(@Nullable MRGSBillingDelegate listener);

    /**
     * Request products info.
     * @param productsRequest the bank product request object.
     */
    @SuppressWarnings("JavadocReference")
    public abstract void requestProductsInfo(@NonNull MRGSBillingEntities.MRGSBankProductsRequest productsRequest);

    /**
     * Redeems a promo code.
     * @param promoCode promocode that the user entered from the view.
     */
    public abstract void redeemPromoCode(@NonNull String promoCode);

    /**
     * The default instance of billing.
     */
    private volatile static MRGSDefaultBilling instance;

    /**
     * Getting a shared copy of the billing.
     *
     * @return a {@link MRGSBilling} instance
     */
    @NonNull
    public static MRGSBilling getInstance() {
        // Double-checked locking: the volatile read lets callers skip the lock after first
        // creation, and the second read inside the lock stops two threads both creating an
        // instance.
        MRGSDefaultBilling localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSBilling.class) {
                localInstance = instance;
                if (localInstance == null) {
                    localInstance = new MRGSDefaultBilling();
                    instance = localInstance;
                }
            }
        }
        // Always a MRGSDefaultBilling; callers elsewhere rely on this when they cast the result.
        return localInstance;
    }

    public interface MRGSBillingAvailableCallback {
        /**
         * The method invoked when the billing availability is known.
         * @param isAvailable {@code true} if billing can be used, otherwise {@code false}.
         */
        void onAvailable(boolean isAvailable);
    }
}
