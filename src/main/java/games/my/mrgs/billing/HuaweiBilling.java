/*
 * Connects the billing contract to the Huawei IAP client, covering connection setup, product
 * loading, purchases, server receipt checks and restore, and reports every outcome to the delegate
 * on the UI thread. Any entry point may be called before the connection exists: its work is queued
 * in pendingTasks and run when the environment check answers, whether it succeeds or fails. A
 * finished purchase is parsed in proceedPurchase and its receipt is queued for the server. The
 * answer comes back through onEvent or onError, and onEvent then either consumes the owned
 * purchase or checks its state before it delivers the stored pendingResult. Restore queries owned
 * purchases of the three price types in turn and runs each one through proceedPurchase. Each
 * success, failure or pending delivery takes one entry off pendingPurchases until the queue is
 * empty and restore completion is reported.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.hmf.tasks.OnFailureListener;
import com.huawei.hmf.tasks.OnSuccessListener;
import com.huawei.hmf.tasks.Task;
import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapApiException;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseReq;
import com.huawei.hms.iap.entity.ConsumeOwnedPurchaseResult;
import com.huawei.hms.iap.entity.InAppPurchaseData;
import com.huawei.hms.iap.entity.IsEnvReadyResult;
import com.huawei.hms.iap.entity.OwnedPurchasesReq;
import com.huawei.hms.iap.entity.OwnedPurchasesResult;
import com.huawei.hms.iap.entity.ProductInfo;
import com.huawei.hms.iap.entity.ProductInfoReq;
import com.huawei.hms.iap.entity.ProductInfoResult;
import com.huawei.hms.iap.entity.PurchaseIntentReq;
import com.huawei.hms.iap.entity.PurchaseIntentResult;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.entity.StartIapActivityReq;
import com.huawei.hms.iap.entity.StartIapActivityResult;
import com.huawei.hms.support.api.client.Status;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnosticInfo;
import games.my.mrgs.billing.internal.BillingEventListener;
import games.my.mrgs.billing.internal.DeveloperPayloadStore;
import games.my.mrgs.billing.internal.HmsProduct;
import games.my.mrgs.billing.internal.ProductTypeParser;
import games.my.mrgs.billing.internal.PurchaseLog;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.billing.internal.huawei.HuaweiBillingProxyActivity;
import games.my.mrgs.billing.internal.huawei.StatusFix;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSCollections;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * One instance serves as the billing backend and as its own connection listener. It also receives
 * server answers through onEvent and onError, which are keyed by product id and close the
 * skusInProgress entry that was opened when a receipt was queued.
 */
@SuppressWarnings("WeakerAccess")
public final class HuaweiBilling extends MRGSBilling implements BillingConnectionListener, BillingCallback, BillingEventListener {

    public static final int UNKNOWN_TYPE = 0;

    /**
     * Prefixed to most log messages written by this class.
     */
    private static final String TAG = "n";
    private static final String HUAWEI = "huawei";

    /**
     * When true, every delivered products response starts restoreTransaction right after the
     * delegate has been called.
     */
    private boolean autoRestore;
    /**
     * Stays empty until setDelegate is called. Every deliver method checks it, so callbacks are
     * dropped rather than queued while no delegate is set.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();

    /**
     * Keyed by sku and filled only by cacheProduct after a product load. A purchase of a sku that
     * is not in this map fails with "Invalid SKU", so products must be loaded before buyItem.
     */
    private final ConcurrentHashMap<String, HmsProduct> products = new ConcurrentHashMap<>();
    /**
     * Restored purchases still waiting for a delegate callback. While restoring, each success,
     * failure or pending delivery polls one entry, and an empty queue ends the restore.
     */
    private final ConcurrentLinkedQueue<PurchaseResultInfo> pendingPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Records order id and user id pairs for non-consumables that the server has confirmed.
     * proceedPurchase checks it so that a known pair is delivered at once without sending a
     * receipt again.
     */
    private final TransactionStorage transactionTracker = new TransactionStorage();

    /**
     * Set only by onBillingSetupFinished, and only when the environment check returns code 0.
     * Every queued entry point reads it to choose between running now and queueing.
     */
    private boolean connected;
    /**
     * Guards connectToService so only one environment check is in flight. Both setup callbacks
     * clear it.
     */
    private boolean connecting;
    /**
     * Work deferred until the connection answers. Both setup callbacks take a snapshot, clear the
     * queue and post every task to the UI thread, so queued tasks also run after a failed setup
     * and then see connected as false.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingTasks = new ConcurrentLinkedQueue<>();
    /** Результ init запроса для проверки carrierId*/
    @Nullable
    private IsEnvReadyResult envReadyResult = null;
    /**
     * The latest purchase request, set first thing in startPurchase. Cancel, failure and
     * parse-error paths use its product id when the result itself does not name a product. Because
     * each purchase overwrites it, only one purchase at a time is tracked.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> pendingRequest = Optional.empty();
    /**
     * Success event built by proceedPurchase and held until the server confirms. It is then
     * delivered by onConsumeSuccess or by the owned-purchase state check, and stays empty if no
     * purchase reached that point.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingResult = Optional.empty();

    /**
     * Skus whose receipt is queued for the server. proceedPurchase sends no second receipt for a
     * sku listed here. onEvent and onError remove the sku, or clear the whole list when the sku is
     * unknown.
     */
    private final List<String> skusInProgress = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Set by restoreTransaction to reject overlapping restores. It is cleared when
     * pendingPurchases empties during delivery or when the restore query fails. It is volatile
     * because background and UI threads both read it.
     */
    private volatile boolean restoring;
    /**
     * Developer payload and related user id per sku, saved in startPurchase and read back by sku
     * when events and receipts are built.
     */
    private final DeveloperPayloadStore payloadStore = new DeveloperPayloadStore();
    private final IapClient iapClient;

    /**
     * Package-private constructor. It builds the client from the application context and enables
     * pending purchases, which proceedPurchase reports through onReceivePendingPurchase.
     */
    HuaweiBilling() {
        MRGSLog.d(TAG + " init");
        iapClient = Iap.getIapClient(MRGService.getAppContext());
        iapClient.enablePendingPurchase();
    }

    @Override
    public void onBillingConnectionRequested() {
        // Does nothing if a connection is already up or being set up.
        connectToService();
    }

    @Override
    public void redeemPromoCode(@NonNull String promoCode) {
        // No-op
    }

    @Override
    public void buyItem(@NonNull final String productId) {
        MRGSLog.function();
        // Passes an empty payload instead of null, so startPurchase stores and checks an empty
        // string for this sku.
        buyItem(productId, "");
    }

    @Override
    public boolean isBillingAvailable(@NonNull Context context) {
        // Reports the current flag only and starts no connection, so it returns false until setup
        // has succeeded.
        MRGSLog.function();
        MRGSLog.d("isBillingAvailable: " + connected);
        return connected;
    }

    @NonNull
    @Override
    public String getBillingName() {
        return HUAWEI;
    }

    @NonNull
    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        // Returns a fresh list, so callers cannot change the cache. Its order follows the hash
        // map, not the order in which products were loaded.
        MRGSLog.function();
        //noinspection deprecation
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Nullable
    @Override
    public MRGSBillingProduct getProductInfo(@Nullable String id) {
        // Returns null for a null id or for an id that has not been loaded.
        return findProduct(id).orElse(null);
    }

    @Override
    public void openSubscriptionManager(@NonNull Activity activity) {
        StartIapActivityReq req = new StartIapActivityReq();
        req.setType(2);
        Task<StartIapActivityResult> task = Iap.getIapClient(activity).startIapActivity(req);
        task.addOnSuccessListener(result -> launchIapActivity(activity, result)).addOnFailureListener(e -> logIapActivityFailure(e));
    }

    @SuppressWarnings("deprecation")
    @Override
    public void buyItem(@NonNull final String productId, @Nullable String developerPayload) {
        MRGSLog.function();
        // The annotation is not checked at run time, so a null id is reported as error code 3 with
        // no product instead of throwing.
        if (productId == null) {
            notifyPurchaseError(MRGSBillingError.createMrgsError(3, "Sku can not be null"), null);
            return;
        }

        // The wrapping request keeps the payload, which may be null, for startPurchase's checks.
        startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate, and later events are then dropped.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        MRGSLog.d(TAG + " autoRestoreTransactions is " + (autoRestore ? "enabled" : "disabled"));
        this.autoRestore = autoRestore;
    }

    @Override
    public void isBillingAvailable(@NonNull Context context, @Nullable MRGSBillingAvailableCallback billingAvailableCallback) {
        MRGSLog.d("isBillingAvailable: " + connected);
        // When already connected, the callback runs at once on the caller's thread and not on the
        // UI thread.
        if (connected) {
            if (billingAvailableCallback != null) {
                MRGSLog.d("isBillingAvailable: " + connected);
                billingAvailableCallback.onAvailable(connected);
            }
            return;
        }

        // The deferred path hops to the UI thread once more through dispatchAvailabilityCallback
        // and reads connected when it delivers. After a failed setup the callback therefore
        // receives false.
        Runnable billingAvailableTask = () -> dispatchAvailabilityCallback(billingAvailableCallback);
        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(billingAvailableTask);
        } else {
            // The task is queued before connectToService, so a setup answer that arrives quickly
            // still finds it in the queue.
            pendingTasks.add(billingAvailableTask);
            connectToService();
        }
    }

    /**
     * Posts delivery to the UI thread, even when called from a task that is already running there.
     */
    private void dispatchAvailabilityCallback(@Nullable final MRGSBillingAvailableCallback billingAvailableCallback) {
        MRGSThreadUtil.runOnUiThread(() -> deliverAvailability(billingAvailableCallback));
    }

    /**
     * A null callback makes the queued task do nothing beyond the connection attempt it caused.
     */
    private void deliverAvailability(@Nullable MRGSBillingAvailableCallback billingAvailableCallback) {
        if (billingAvailableCallback != null) {
            MRGSLog.d("isBillingAvailable: " + connected);
            billingAvailableCallback.onAvailable(connected);
        }
    }


    @Override
    public void requestProductsInfo(@NonNull MRGSBillingEntities.MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        // Records for the integration diagnostics that product loading was requested.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markLoadProductsCalled();

        if (productsRequest.isEmpty()) {
            final MRGSBillingError error = MRGSBillingError.createMrgsError(3,
                    "productsRequest with empty products");
            dispatchProductsError(new ProductsResponse(error));
            return;
        }

        final Runnable productsCacheTask = () -> loadProductsInfo(productsRequest);
        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(productsCacheTask);
        } else {
            pendingTasks.add(productsCacheTask);
            connectToService();
        }
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markRestoreTransactionsCalled();

        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        // Set before scheduling, so a second call made while the connection is still being set up
        // is rejected.
        restoring = true;

        final Runnable restoreTask = HuaweiBilling.this::restorePurchasesInBackground;
        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(restoreTask);
        } else {
            pendingTasks.add(restoreTask);
            connectToService();
        }
    }

    private void restorePurchasesInBackground() {
        // The restore queries start from a background thread.
        MRGSThreadUtil.invokeInBackground(HuaweiBilling.this::restorePurchases);
    }

    private void restorePurchases() {
        // Drops entries left from an earlier restore so that the countdown starts fresh.
        pendingPurchases.clear();
        final RestoreTransactionsTask.RestoreCallback callback = new RestoreCallbackImpl(this);
        final RestoreTransactionsTask task = new RestoreTransactionsTask(iapClient, callback);
        // Starts the chain of three owned-purchase queries, one per price type.
        // RestoreCallbackImpl receives the combined result.
        task.processNextQuery();
    }

    private void scheduleRestoreCompleted() {
        // Completion is always delivered on the UI thread, even when the restore ends on another
        // thread.
        MRGSThreadUtil.runOnUiThread(HuaweiBilling.this::notifyRestoreCompleted);
    }

    private void notifyRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    /**
     * Static and given the owner, so the products callback can fill the cache. put replaces any
     * entry with the same sku, which also discards order data stored on the old entry by
     * proceedPurchase.
     */
    static void cacheProduct(HuaweiBilling billing, HmsProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.sku + "; item: " + product);
        billing.products.put(product.sku, product);
        MRGSLog.d("size: " + billing.products.size());
    }

    /**
     * Returns an empty Optional for a null id or an id that is not cached. The value never comes
     * from the store directly.
     */
    private Optional<HmsProduct> findProduct(@Nullable String productId) {
        MRGSLog.function();
        if (productId != null && products.containsKey(productId)) {
            final HmsProduct product = products.get(productId);
            MRGSLog.d("getProductInfoInternal item is: " + product);
            return Optional.ofNullable(product);
        }
        MRGSLog.d("getProductInfoInternal item is: null");
        return Optional.empty();
    }

    /**
     * Receives the outcome of the purchase screen. Return code 0 with info goes to background
     * processing. The code treats 60000 as user cancellation. Any other code, or 0 without info,
     * becomes a failure with the Huawei return code.
     */
    public void onPurchaseResult(final int returnCode, @Nullable final PurchaseResultInfo purchaseInfo) {
        MRGSLog.function();
        if (returnCode == 0 && purchaseInfo != null) {
            BillingMetrics.onPurchased();
            handlePurchaseResult(purchaseInfo);
        } else {
            if (returnCode == 60000) {
                BillingMetrics.onPurchaseCanceled();
                MRGSLog.function();
                // The payload falls back to "" in three cases: there is no pending request, the
                // request has no payload, or the getter returns null.
                Optional<String> payloadOpt;

                if (pendingRequest.isPresent()) {
                    payloadOpt = pendingRequest.get().getDeveloperPayload();
                } else {
                    payloadOpt = Optional.of("");
                }

                if (payloadOpt == null || !payloadOpt.isPresent()) {
                    payloadOpt = Optional.of("");
                }

                final String payload = payloadOpt.get();

                // The product is a placeholder built from the pending request's id. Without a
                // pending request it is null and the event key is "".
                final PlaceholderProduct pendingProduct = pendingRequest.isPresent()
                        ? new PlaceholderProduct(pendingRequest.get().getProductId()) : null;
                final String pendingProductKey = pendingProduct != null ? pendingProduct.sku : "";

                final MRGSBillingError cancelationError = MRGSBillingError.createMrgsError(
                        0,
                        "User canceled purchase"
                );

                // Cancellation bypasses notifyPurchaseError, so no purchase report is sent and the
                // restore countdown is not touched.
                dispatchCancelledPurchase(new PurchaseEvent(pendingProductKey, pendingProduct, cancelationError, payload));
            } else {
                BillingMetrics.onPurchaseFailed();
                // String concatenation turns a null error message into the text "null" instead of
                // failing.
                final String errText = "" + (purchaseInfo != null ? purchaseInfo.getErrMsg() : "unknown");
                MRGSLog.function();
                MRGSLog.error("proceedPurchasesError: " + errText);
                // Uses the pending request's product for the error. It is null when the product is
                // not cached or there is no pending request.
                final Optional<HmsProduct> foundProduct = findProduct(pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "");
                notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(returnCode, errText), foundProduct.isPresent() ? foundProduct.get() : null);
            }

        }
    }

    private void handlePurchaseResult(final PurchaseResultInfo purchaseInfo) {
        MRGSLog.function();

        // Moves parsing, the cache lookup and the receipt queueing off the calling thread.
        MRGSThreadUtil.invokeInBackground(() -> proceedPurchaseInBackground(purchaseInfo));
    }

    private void proceedPurchaseInBackground(final PurchaseResultInfo purchaseInfo) {
        proceedPurchase(purchaseInfo);
    }

    @SuppressWarnings("deprecation")
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markBuyItemCalled();
        // Set before validation, so even a rejected request becomes the pending one that later
        // cancels and errors refer to.
        pendingRequest = Optional.of(request);
        final MRGService mrgService = MRGService.getInstance();

        // The activity is captured now and used whenever the purchase task runs, which may be
        // after the connection is set up.
        Activity activity = mrgService.getCurrentActivity();

        Optional<HmsProduct> item = findProduct(request.getProductId());
        if (!item.isPresent()) {
            notifyPurchaseError(MRGSBillingError.createMrgsError(3, "Invalid SKU: " + request.getProductId()),
                    new PlaceholderProduct(request.getProductId()));
            return;
        }
        final HmsProduct product = item.get();

        if (activity == null) {
            notifyPurchaseError(MRGSBillingError.createMrgsError(1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        final MRGSUsers usersInstance = MRGSUsers.getInstance();

        final Optional<String> currentUserId = usersInstance.getCurrentUserIdOptional();
        if (!currentUserId.isPresent()) {
            notifyPurchaseError(MRGSBillingError.createUserUnknownError(), product);
            return;
        }

        String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit is in bytes of the default charset, which is UTF-8 on Android. For example,
        // 100 Cyrillic letters take 200 bytes and pass, while 150 take 300 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            notifyPurchaseError(MRGSBillingError.createMrgsError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // Stored per sku, so a later purchase of the same sku overwrites this payload before its
        // result is processed.
        payloadStore.putDeveloperPayload(request.getProductId(), developerPayload);

        final Runnable purchaseTask = () -> createPurchaseIntent(product, request, activity);

        MRGSLog.d("isBillingAvailable: " + connected);
        if (connected) {
            MRGSThreadUtil.runOnUiThread(purchaseTask);
        } else {
            pendingTasks.add(purchaseTask);
            connectToService();
        }
    }

    private void createPurchaseIntent(final HmsProduct product, final MRGSBillingEntities.MRGSBankPurchaseRequest request, final Activity activity) {
        // Turns the product's type string into the client's price type, adds the payload only when
        // there is one, and sends the intent request. Success goes to onPurchaseIntentResult and
        // failure is reported with code 1.
        MRGSLog.vp(TAG + " call createPurchaseIntent");
        BillingMetrics.onPurchaseStarted();
        PurchaseIntentReq req = new PurchaseIntentReq();
        req.setProductId(product.sku);
        req.setPriceType(ProductTypeParser.parse(product.type));

        if (request.hasDeveloperPayload()) {
            final String payload = request.getDeveloperPayload().get();
            req.setDeveloperPayload(payload);
        }

        Task<PurchaseIntentResult> task = iapClient.createPurchaseIntent(req);
        task.addOnSuccessListener(purchaseIntentResult -> onPurchaseIntentResult(product, activity, purchaseIntentResult))
                .addOnFailureListener(e -> onCreatePurchaseIntentFailed(product, e));
    }

    @Override
    public void onError(int code, @Nullable String errorText, @Nullable String sku, @Nullable MRGSMap extra) {
        String key = sku;
        if (key == null) {
            key = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : null;
        }

        final Optional<HmsProduct> foundProduct = findProduct(key);
        // A known product frees only its own sku. An unknown one clears every entry so that no sku
        // stays blocked from resending.
        if (foundProduct.isPresent()) {
            skusInProgress.remove(key);
        } else {
            skusInProgress.clear();
        }

        final MRGSBillingProduct failedProduct = foundProduct.isPresent() ? foundProduct.get() : null;

        final MRGSBillingError error = MRGSBillingError.createMrgsError(code, errorText);

        notifyPurchaseError(error, failedProduct);
    }

    /**
     * The common failure path. It writes the purchase log, sends a report, and builds an event
     * with the payload stored for the product's sku. A null product gives key "" and a null sku
     * lookup. Delivery always happens on the UI thread.
     */
    private void notifyPurchaseError(MRGSBillingError err, MRGSBillingProduct product) {
        MRGSLog.function(true);
        PurchaseLog.logProduct("requestFail", "Answer from server " + err.getErrorText(), product);
        PurchaseLog.getInstance().sendReport(err.getErrorText());

        final String productKey = product != null ? product.getSku() : "";
        final PurchaseDetails details = PurchaseDetailsFactory.fromProduct(product);

        //noinspection deprecation
        final Optional<String> payloadOpt = payloadStore.getDeveloperPayload(product != null ? product.getSku() : null);

        dispatchFailedPurchase(new PurchaseEvent(productKey, product, details, err, payloadOpt.orElse("")));
    }

    private void dispatchFailedPurchase(@NonNull final PurchaseEvent result) {
        MRGSThreadUtil.runOnUiThread(() -> deliverFailedPurchase(result));
    }

    /**
     * Besides calling the delegate, a failure during restore also counts as one handled restored
     * purchase.
     */
    private void deliverFailedPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }

        // Outside a restore, delivery ends here.
        if (!restoring) return;

        // Takes one entry, whichever purchase this event concerns. For example, three restored
        // purchases need three deliveries, and the third empties the queue, clears restoring and
        // posts onTransactionsRestoreCompleted.
        pendingPurchases.poll();
        if (pendingPurchases.isEmpty()) {
            restoring = false;
            scheduleRestoreCompleted();
        }
    }

    @Override
    public void onEvent(@NonNull String jsonResp, @Nullable String eventId, @Nullable MRGSMap extra) {
        MRGSLog.function(true);
        MRGSLog.d(TAG + " requestSuccess answer: " + jsonResp);

        final Optional<HmsProduct> item = findProduct(eventId);
        if (!item.isPresent()) {
            MRGSBillingError error = MRGSBillingError.createMrgsError(
                    3,
                    "Unknown sku: " + eventId
            );
            skusInProgress.clear();
            notifyPurchaseError(error, new PlaceholderProduct(eventId));
            return;
        }

        skusInProgress.remove(eventId);

        final HmsProduct product = item.get();

        @SuppressWarnings("deprecation") MRGSUsers usersInstance = MRGSUsers.getInstance();

        MRGSLog.function(true);
        // A "cons" product goes on to be consumed. Every other type is recorded as a transaction
        // and then checked through the owned-purchase list.
        if (product.type.equals("cons")) {
            queryOwnedPurchasesToConsumeInBackground(product);
        } else {
            // Reads the orderId that proceedPurchase stored on the cached product. A later restore
            // of the same order for the same user is then delivered directly without a new
            // receipt.
            transactionTracker.saveTransaction(product.orderId, usersInstance.getCurrentUserIdOptional().orElse(""));
            queryOwnedPurchasesToAcknowledgeInBackground(product);
        }
    }

    private void queryOwnedPurchasesToAcknowledgeInBackground(final HmsProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> queryOwnedPurchasesToAcknowledge(product));
    }

    /**
     * Asks for owned purchases of the product's price type and inspects them in
     * onAcknowledgeOwnedPurchasesResult.
     */
    private void queryOwnedPurchasesToAcknowledge(final HmsProduct product) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(ProductTypeParser.parse(product.type));
        Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(req);
        task.addOnSuccessListener(result -> onAcknowledgeOwnedPurchasesResult(product, result))
                .addOnFailureListener(e -> onAcknowledgeBoughtItemFailed(product, e));
    }

    private void onAcknowledgeOwnedPurchasesResult(final HmsProduct product, final OwnedPurchasesResult result) {
        // Entries that cannot be parsed are logged and skipped. If no entry matches the sku, the
        // method returns without any callback. A matching state of 0 delivers pendingResult. Any
        // other state is reported with the state number as the error code.
        if (result != null && result.getInAppPurchaseDataList() != null) {
            final List<InAppPurchaseData> inAppPurchaseDataList = new ArrayList<>();
            for (String purchaseData : result.getInAppPurchaseDataList()) {
                try {
                    inAppPurchaseDataList.add(new InAppPurchaseData(purchaseData));
                } catch (Exception e) {
                    MRGSLog.d(TAG + " acknowledgeBoughtItemAsync, parse purchaseData failed: " + e);
                }
            }

            final Optional<InAppPurchaseData> purchaseFromServer = MRGSCollections.find(inAppPurchaseDataList, product.sku, HuaweiBilling::hasProductId);
            if (!purchaseFromServer.isPresent()) return;

            final InAppPurchaseData inappPurchaseDataObject = purchaseFromServer.get();

            if (inappPurchaseDataObject.getPurchaseState() == 0) {
                // Delivers whatever pendingResult holds. When it is empty, nothing is delivered.
                postSuccessfulPurchase(pendingResult);
            } else {
                notifyPurchaseError(
                        MRGSBillingError.createLegacyHuaweiError(
                                inappPurchaseDataObject.getPurchaseState(),
                                "onAcknowledgePurchaseResponse, state: " + inappPurchaseDataObject.getPurchaseState()
                        ),
                        product
                );
            }
        } else {
            notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                    1,
                    "acknowledgeBoughtItemAsync, failed: result is empty"
            ), product);
        }
    }

    /**
     * Matches by exact product id and is used as the search predicate for the owned list.
     */
    private static boolean hasProductId(InAppPurchaseData purchaseData, String sku) {
        return purchaseData.getProductId().equals(sku);
    }

    private void onAcknowledgeBoughtItemFailed(final HmsProduct product, final Exception e) {
        notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                1,
                "acknowledgeBoughtItemAsync, failed: " + e
        ), product);
    }

    private void queryOwnedPurchasesToConsumeInBackground(final HmsProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> queryOwnedPurchasesToConsume(product));
    }

    /**
     * Same owned-purchase query as the acknowledge path, but a match goes on to be consumed
     * instead of having its state checked.
     */
    private void queryOwnedPurchasesToConsume(final HmsProduct product) {
        OwnedPurchasesReq req = new OwnedPurchasesReq();
        req.setPriceType(ProductTypeParser.parse(product.type));
        Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(req);
        task.addOnSuccessListener(result -> onConsumeOwnedPurchasesResult(product, result))
                .addOnFailureListener(e -> onConsumeBoughtItemFailed(product, e));
    }

    private void onConsumeBoughtItemFailed(final HmsProduct product, final Exception e) {
        notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                1,
                "consumeBoughtItemAsync(item), failed: " + e
        ), product);
    }

    /**
     * The item list and the purchase data list are read at the same index, so entry i of the item
     * list must name the product of data entry i. Only the first matching index is parsed. If
     * parsing fails, the object stays null and the "inAppPurchaseData is null" error follows.
     */
    private void onConsumeOwnedPurchasesResult(HmsProduct product, OwnedPurchasesResult result) {
        if (result != null && result.getInAppPurchaseDataList() != null) {
            InAppPurchaseData inAppPurchaseDataObject = null;
            for (int i = 0; i < result.getInAppPurchaseDataList().size(); i++) {
                final String isConsumed = result.getItemList().get(i);
                if (!product.sku.equals(isConsumed)) continue;

                try {
                    inAppPurchaseDataObject = new InAppPurchaseData(result.getInAppPurchaseDataList().get(i));
                } catch (Exception e) {
                    MRGSLog.d(TAG + " consumeBoughtItemAsync(item), parse purchaseData failed: " + e);
                }
                break;
            }

            if(inAppPurchaseDataObject != null) {
                consumeOwnedPurchaseInBackground(inAppPurchaseDataObject, product);
            } else {
                notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                        1,
                        "inAppPurchaseData, inAppPurchaseData is null "
                ), product);
            }
        } else {
            notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                    1,
                    "consumeBoughtItemAsync(item), failed: result is empty"
            ), product);
        }
    }

    /**
     * The status code of an API exception becomes the error code. Any other exception is reported
     * as code 1 with its message.
     */
    private void onConsumeOwnedPurchaseFailed(final HmsProduct product, final Exception e) {
        MRGSLog.vp(TAG + " consumeOwnedPurchase failed: " + e.getMessage());
        if (e instanceof IapApiException) {
            IapApiException apiException = (IapApiException) e;
            int returnCode = apiException.getStatusCode();
            MRGSLog.vp(TAG + " consumeOwnedPurchase fail, returnCode: " + returnCode);
            notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(returnCode, e.getMessage()), product);
        } else {
            notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                    1,
                    e.getMessage()
            ), product);
        }
    }

    private void consumeOwnedPurchaseInBackground(final InAppPurchaseData inappPurchaseDataObject, final HmsProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> consumeOwnedPurchase(inappPurchaseDataObject, product));
    }

    /**
     * Consumes using the token of the matched owned purchase. On success the stored pendingResult
     * is delivered.
     */
    private void consumeOwnedPurchase(InAppPurchaseData inAppPurchaseDataObject, HmsProduct product) {
        ConsumeOwnedPurchaseReq req = new ConsumeOwnedPurchaseReq();
        req.setPurchaseToken(inAppPurchaseDataObject.getPurchaseToken());
        Task<ConsumeOwnedPurchaseResult> task = iapClient.consumeOwnedPurchase(req);
        task.addOnSuccessListener(this::onConsumeSuccess)
                .addOnFailureListener(e -> onConsumeOwnedPurchaseFailed(product, e));
    }

    private void onConsumeSuccess(ConsumeOwnedPurchaseResult result) {
        Log.i(TAG, "consumeOwnedPurchase success");
        postSuccessfulPurchase(pendingResult);
    }

    /**
     * An empty result delivers nothing, which happens when no success event has been stored.
     */
    private void postSuccessfulPurchase(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> result) {
        if (!result.isPresent()) return;

        final MRGSBillingEntities.MRGSBankPurchaseResult purchaseResult = result.get();

        MRGSThreadUtil.runOnUiThread(() -> deliverSuccessfulPurchase(purchaseResult));
    }

    /**
     * Besides calling the delegate, a success during restore also counts as one handled restored
     * purchase.
     */
    private void deliverSuccessfulPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }

        if (!restoring) return;

        pendingPurchases.poll();
        if (pendingPurchases.isEmpty()) {
            restoring = false;
            scheduleRestoreCompleted();
        }
    }

    /**
     * Shared by new purchase results and restored ones. A parse failure is reported as code 3
     * against the pending request's product.
     */
    private void proceedPurchase(PurchaseResultInfo purchaseInfo) {
        MRGSLog.function();

        InAppPurchaseData inAppPurchaseData;
        try {
            inAppPurchaseData = new InAppPurchaseData(purchaseInfo.getInAppPurchaseData());
        } catch (Exception e) {
            MRGSLog.d(TAG + " proceedPurchase failed: " + e);
            String pendingRequestSKU = pendingRequest.isPresent() ? (pendingRequest.get().getProductId()) : "";
            final String errText = "" + e;
            notifyPurchaseError(MRGSBillingError.createMrgsError(3, errText), getProductInfo(pendingRequestSKU));
            return;
        }

        final int purchaseState = inAppPurchaseData.getPurchaseState();
        // State 0 is the success branch. The event is built here but reaches the delegate only
        // after server confirmation, unless the transaction is already known.
        if (purchaseState == 0) {
            //Success
            MRGSLog.function();

            final PurchaseDetails details = new PurchaseDetails();
            details.setTransactionId(inAppPurchaseData.getOrderID());

            final String productId = inAppPurchaseData.getProductId();
            final Optional<HmsProduct> itemFound = findProduct(productId);
            // A purchase for a product that is not cached cannot be priced or sent, so it is
            // reported as an error.
            if (!itemFound.isPresent()) {
                notifyPurchaseError(MRGSBillingError.createMrgsError(
                        3,
                        "[MRGS] purchaseComplete. Ошибка при покупке item is null"),
                        getProductInfo(productId)
                );
                return;
            }

            final HmsProduct item = itemFound.get();
            // Writes the order fields onto the cached product. onEvent later saves product.orderId
            // with the transaction tracker.
            item.orderId = inAppPurchaseData.getOrderID();
            item.originalJson = purchaseInfo.getInAppPurchaseData();
            item.purchaseToken = inAppPurchaseData.getPurchaseToken();

            final String purchaseData = purchaseInfo.getInAppPurchaseData();
            final String signature = purchaseInfo.getInAppDataSignature();
            final String payload = payloadStore.getDeveloperPayload(inAppPurchaseData.getProductId()).orElse("");

            MRGSLog.vp("purchaseData = " + purchaseData);
            MRGSLog.vp("dataSignature = " + signature);
            MRGSLog.vp("payload = " + payload);

            details.setRawPurchaseResult(purchaseData);
            details.setSignature(signature);
            final Optional<MRGSBillingEntities.MRGSBankPurchaseResult> purchaseResultOpt = Optional
                    .of(new PurchaseEvent(item.sku, item, details, payload));

            @SuppressWarnings("deprecation") final MRGSUsers usersInstance = MRGSUsers.getInstance();

            final String userId = usersInstance.getCurrentUserIdOptional().orElse("");
            // A transaction already recorded for this user is delivered at once without contacting
            // the server again.
            if (transactionTracker.hasTransaction(details.getTransactionId(), userId)) {
                postSuccessfulPurchase(purchaseResultOpt);
                return;
            }

            // Held for onConsumeSuccess or the owned-purchase state check that follow the server's
            // answer.
            pendingResult = purchaseResultOpt;

            // No second receipt is sent while one for this sku is in flight. pendingResult has
            // still been replaced by the newest purchase.
            if (!skusInProgress.contains(inAppPurchaseData.getProductId())) {
                final MRGSMap sendMap = new MRGSMap();
                sendMap.addObject("signature", purchaseInfo.getInAppDataSignature());
                sendMap.addObject("data", purchaseInfo.getInAppPurchaseData());

                // The receipt is a JSON object holding the signature and the raw purchase data.
                final String receipt = MRGSJson.stringWithMap(sendMap);
                final long microsPrice = item.getProductInfo().getMicrosPrice();
                final String currency = item.getProductInfo().getCurrency();

                MRGSRequest.BankCheckReceipt params2Send = new MRGSRequest.BankCheckReceipt(false);

                // A positive micro price with a currency is converted, so 1990000 micros becomes
                // 1.99. Otherwise the product's own price value is used.
                if (microsPrice > 0L && !MRGSStringUtils.isEmpty(currency)) {
                    final double realPrice = microsPrice * 1e-06;
                    params2Send.setPrice(realPrice, currency);
                } else {
                    params2Send.setPrice(item.price);
                }
                params2Send.setProductDescription(item.description)
                        .setProductTitle(item.title)
                        .setProductSku(item.sku)
                        .setTransactionReceipt(receipt)
                        .setTransactionId(inAppPurchaseData.getOrderID())
                        .setDeveloperPayload(payload)
                        .setBilling(getBillingName());

                // Taken from the last environment check, and added only when the carrier id is
                // non-empty.
                if (envReadyResult != null && MRGSStringUtils.isNotEmpty(envReadyResult.getCarrierId())) {
                    params2Send.setCarrierId(envReadyResult.getCarrierId());
                }

                // For consumables, the user id stored with the payload for this sku is used first,
                // then the current user, then "".
                if (item.type.equals("cons")) {
                    //noinspection deprecation
                    params2Send.setUserId(payloadStore.getPayloadUserId(item.sku).orElse(usersInstance.getCurrentUserIdOptional().orElse("")));
                } else {
                    params2Send.setUserId(usersInstance.getCurrentUserIdOptional().orElse(""));
                }
                params2Send.setProductType(item.type);
                // Narrowed with an int cast. Micro amounts up to Integer.MAX_VALUE (2,147,483,647,
                // about 2147.48 currency units) keep their value.
                final int centicents = (int) microsPrice;

                params2Send.setHuaweiPurchaseInfo(item.sku,
                        inAppPurchaseData.getOrderID(),
                        item.type,
                        centicents,
                        item.getCurrency());

                MRGSLog.vp("billing params2Send = " + params2Send.build());

                // Marked before queueing, so a purchase result for this sku that arrives before
                // the server answers is not sent twice.
                skusInProgress.add(item.sku);

                // Sent through the buffer. onEvent or onError later clears this sku from
                // skusInProgress.
                MRGSTransferManager.addToSendingBuffer(params2Send);
                MRGSLog.d("Product info was send");
            }
            return;
        }

        // Only states 0, Integer.MIN_VALUE and 3 avoid this branch. Every other state is reported
        // as code 0 with the state in the message.
        if (purchaseState != Integer.MIN_VALUE && purchaseState != 3) {
            notifyPurchaseError(
                    MRGSBillingError.createMrgsError(
                            0,
                            "proceedPurchase state: " + inAppPurchaseData.getPurchaseState()
                    ),
                    getProductInfo(inAppPurchaseData.getProductId())
            );
            return;
        }

        // Pending purchase, or purchase state not set
        PurchaseDetails pendingDetails = new PurchaseDetails();
        // Unlike the success event, the pending event carries the order id and signature but no
        // raw purchase data.
        pendingDetails.setTransactionId(inAppPurchaseData.getOrderID());
        pendingDetails.setSignature(purchaseInfo.getInAppDataSignature());
        final String pendingProductId = inAppPurchaseData.getProductId();
        final Optional<HmsProduct> productOpt = findProduct(pendingProductId);

        // An uncached product becomes a placeholder so the delegate still gets an event it can
        // read the sku from.
        final MRGSBillingProduct pendingProduct = productOpt.isPresent() ? productOpt.get() : new PlaceholderProduct(pendingProductId);
        final String pendingPayload = payloadStore.getDeveloperPayload(pendingProductId).orElse("");
        dispatchPendingPurchase(new PurchaseEvent(pendingProductId, pendingProduct, pendingDetails, pendingPayload));
    }

    private void dispatchPendingPurchase(@NonNull final PurchaseEvent result) {
        MRGSThreadUtil.runOnUiThread(() -> deliverPendingPurchase(result));
    }

    /**
     * Besides calling the delegate, a pending purchase during restore also counts as one handled
     * restored purchase.
     */
    private void deliverPendingPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceivePendingPurchase(result);
        }

        if (!restoring) return;

        pendingPurchases.poll();
        if (pendingPurchases.isEmpty()) {
            restoring = false;
            scheduleRestoreCompleted();
        }
    }

    private void dispatchCancelledPurchase(@NonNull final PurchaseEvent result) {
        MRGSThreadUtil.runOnUiThread(() -> deliverCancelledPurchase(result));
    }

    /**
     * Cancellation never reaches the restore countdown.
     */
    private void deliverCancelledPurchase(@NonNull MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveCancelledPurchase(result);
        }
    }

    private void dispatchProductsResponse(@NonNull final ProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> deliverProductsResponse(response));
    }

    private void deliverProductsResponse(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }

        // The restore starts after the delegate call. Products were just cached, so the
        // empty-cache guard passes unless the load returned nothing.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    private void dispatchProductsError(@NonNull final ProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> deliverProductsError(response));
    }

    /**
     * Error responses do not trigger auto-restore.
     */
    private void deliverProductsError(@NonNull MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    private void loadProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        // The task holds its own results until every batch has answered, then hands them to
        // ProductsCallbackImpl.
        final ProductsQueryTask.ProductsCallback callback = new ProductsCallbackImpl(this, request);
        final ProductsQueryTask task = new ProductsQueryTask(request, iapClient, callback);

        //Products are requested in batches of LOAD_MORE_PRODUCTS_INFO_SIZE
        task.processNextBatch();
    }

    /**
     * Groups requested skus by type string, splits each group into batches and requests them one
     * at a time, each success starting the next. The first failure ends the chain with
     * callback.onFailure and discards batches already gathered. An empty queue delivers everything
     * through callback.onSuccess.
     */
    private static final class ProductsQueryTask implements OnSuccessListener<ProductInfoResult>, OnFailureListener {

        /**
         * Maximum number of skus sent in one product info request.
         */
        private static final int LOAD_MORE_PRODUCTS_INFO_SIZE = 350;

        /**
         * Maps each requested sku to its type string so that returned products get their type
         * back. A sku requested twice keeps the last type.
         */
        private final TreeMap<String, String> skuTypes = new TreeMap<>();
        private final ArrayList<HmsProduct> productInfos;
        /**
         * Holds pairs of price type and sku sublist, polled in processNextBatch.
         */
        private final LinkedList batchQueue = new LinkedList<>();
        private final ProductsCallback callback;
        private final IapClient iapClient;

        ProductsQueryTask(
                MRGSBillingEntities.MRGSBankProductsRequest request,
                IapClient iapClient, ProductsCallback productsCallback) {
            this.iapClient = iapClient;
            callback = productsCallback;
            productInfos = new ArrayList<>(request.getItems().size());

            ArrayList<String> consSkuList = new ArrayList<>();
            ArrayList<String> nonConsSkuList = new ArrayList<>();
            ArrayList<String> subsSkuList = new ArrayList<>();

            for (final MRGSPair<String, String> item : request.getItems()) {
                skuTypes.put(item.first, item.second);

                // A sku with an unknown type is logged and never requested, yet it stays in
                // skuTypes. ProductsCallbackImpl later lists it as missing.
                switch (item.second) {
                    case "cons":
                        consSkuList.add(item.first);
                        break;
                    case "noncons":
                        nonConsSkuList.add(item.first);
                        break;
                    case "subs":
                        subsSkuList.add(item.first);
                        break;
                    default:
                        MRGSLog.vp(TAG + " unknown product type: " + item.first);
                }
            }
            // Batches are queued with cons first (type 0), then noncons (1), then subs (2).
            if (!consSkuList.isEmpty()) {
                enqueueBatches(0, consSkuList);
            }
            if (!nonConsSkuList.isEmpty()) {
                enqueueBatches(1, nonConsSkuList);
            }
            if (!subsSkuList.isEmpty()) {
                enqueueBatches(2, subsSkuList);
            }
        }

        /**
         * With 800 skus, this queues the ranges [0,350), [350,700) and [700,800). The sublists are
         * views of a list that is not changed afterwards.
         */
        private void enqueueBatches(int type, ArrayList<String> list) {
            for (int i = 0; i < list.size(); i += LOAD_MORE_PRODUCTS_INFO_SIZE) {
                final int toIndex = Math.min(i + LOAD_MORE_PRODUCTS_INFO_SIZE, list.size());
                final List<String> subList = list.subList(i, toIndex);
                batchQueue.add(new MRGSPair<>(Integer.valueOf(type), subList));
            }
        }

        @Override
        public void onSuccess(ProductInfoResult result) {
            // A null result adds nothing, and the chain still moves on to the next batch.
            if (result != null) {
                for (ProductInfo product : result.getProductInfoList()) {
                    final HmsProduct productInfo = HmsProduct.fromProductInfo(product);
                    // The type comes from the request map through the returned id, so an id the
                    // store changed would get a null type.
                    productInfo.type = skuTypes.get(product.getProductId());
                    productInfos.add(productInfo);
                }
            }

            processNextBatch();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error loading skuDetails. Response message: " + e.getMessage());
            final MRGSBillingError error = MRGSBillingError.createLegacyHuaweiError(
                    1, e.getMessage());
            callback.onFailure(error);
        }

        /**
         * Registers this task as both listeners for each request. If nothing was queued, for
         * example because every type was unknown, the first call reports success with an empty
         * list.
         */
        void processNextBatch() {
            final MRGSPair<Integer, List<String>> nextTask = (MRGSPair<Integer, List<String>>) batchQueue.poll();
            if (nextTask != null) {
                ProductInfoReq req = new ProductInfoReq();
                req.setPriceType(nextTask.first);
                req.setProductIds(nextTask.second);
                Task<ProductInfoResult> task = iapClient.obtainProductInfo(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                callback.onSuccess(productInfos);
            }
        }

        public interface ProductsCallback {
            void onSuccess(@NonNull final ArrayList<HmsProduct> products);

            void onFailure(@NonNull final MRGSBillingError error);
        }
    }

    /**
     * Runs owned-purchase queries for price types 0, 1 and 2 one after another. Each owned
     * purchase becomes a result info paired with the signature at the same index. The first
     * failure aborts the remaining types and drops what was collected.
     */
    private static final class RestoreTransactionsTask implements OnSuccessListener<OwnedPurchasesResult>, OnFailureListener {
        private final LinkedList pendingQueries = new LinkedList<>();
        private final ArrayList restoredPurchases = new ArrayList<>();
        private final RestoreCallback callback;
        private final IapClient iapClient;

        RestoreTransactionsTask(IapClient iapClient, RestoreCallback callback) {
            this.iapClient = iapClient;
            this.callback = callback;

            // Queue order decides the query order: 0, then 1, then 2.
            pendingQueries.add(Integer.valueOf(0));
            pendingQueries.add(Integer.valueOf(1));
            pendingQueries.add(Integer.valueOf(2));
        }

        void processNextQuery() {
            // A null poll means all three types have answered, and the gathered list is handed to
            // the callback.
            final Integer queriedType = (Integer) pendingQueries.poll();
            if (queriedType != null) {
                OwnedPurchasesReq req = new OwnedPurchasesReq();
                req.setPriceType(queriedType);
                Task<OwnedPurchasesResult> task = iapClient.obtainOwnedPurchases(req);
                task.addOnSuccessListener(this);
                task.addOnFailureListener(this);
            } else {
                this.callback.onSuccess(restoredPurchases);
            }
        }

        @Override
        public void onSuccess(OwnedPurchasesResult ownedPurchasesResult) {
            // Purchase data and signatures are read by the same position, so the two lists must
            // have the same length and order.
            if (ownedPurchasesResult != null && ownedPurchasesResult.getInAppPurchaseDataList() != null) {
                for (int position = 0; position < ownedPurchasesResult.getInAppPurchaseDataList().size(); position++) {
                    PurchaseResultInfo info = new PurchaseResultInfo();
                    info.setInAppPurchaseData(ownedPurchasesResult.getInAppPurchaseDataList().get(position));
                    info.setInAppDataSignature(ownedPurchasesResult.getInAppSignature().get(position));
                    restoredPurchases.add(info);
                }
            }

            processNextQuery();
        }

        @Override
        public void onFailure(Exception e) {
            MRGSLog.error("Error restore transactions. Response message: " + e.getMessage());
            final MRGSError error = MRGSBillingError.createLegacyHuaweiError(1, e.getMessage());
            this.callback.onFailure(error);
        }

        public interface RestoreCallback {
            void onSuccess(final ArrayList<PurchaseResultInfo> purchases);
            void onFailure(final MRGSError error);
        }
    }

    /**
     * Caches every returned product, then works out which requested ids the store did not return.
     */
    private static final class ProductsCallbackImpl implements ProductsQueryTask.ProductsCallback {

        private final HuaweiBilling owner;
        private final MRGSBillingEntities.MRGSBankProductsRequest request;

        private ProductsCallbackImpl(@NonNull final HuaweiBilling owner,
                                     @NonNull final MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.owner = owner;
            this.request = request;
        }

        @Override
        public void onSuccess(@NonNull ArrayList<HmsProduct> products) {
            final HuaweiBilling billing = owner;
            for (final HmsProduct product : products) {
                HuaweiBilling.cacheProduct(billing, product);
            }

            // Missing ids keep the request order, and a sku requested twice and absent appears
            // twice.
            final LinkedList<String> missingProducts = new LinkedList<>();
            final HashSet<String> cachedProducts = new HashSet<>();
            for (final HmsProduct product : products) {
                cachedProducts.add(product.sku);
            }

            for (final MRGSPair<String, String> item : request.getItems()) {
                if (!cachedProducts.contains(item.first)) {
                    //Requested but not returned by the store
                    missingProducts.add(item.first);
                }
            }

            final ProductsResponse response = new ProductsResponse(products, missingProducts);
            billing.dispatchProductsResponse(response);
        }

        @Override
        public void onFailure(@NonNull MRGSBillingError error) {
            final HuaweiBilling billing = owner;
            billing.dispatchProductsError(new ProductsResponse(error));
        }
    }


    /**
     * Feeds restored purchases into the same purchase path as new ones, or ends the restore when
     * there are none.
     */
    private static final class RestoreCallbackImpl implements RestoreTransactionsTask.RestoreCallback {

        private final HuaweiBilling owner;

        private RestoreCallbackImpl(@NonNull final HuaweiBilling owner) {
            this.owner = owner;
        }

        @Override
        public void onSuccess(@NonNull ArrayList<PurchaseResultInfo> purchases) {
            final HuaweiBilling billing = owner;

            // Appended to the queue that the deliver methods poll down. Restore ends only when
            // that queue is empty again.
            billing.pendingPurchases.addAll(purchases);

            // With no owned purchases, the restore ends here and completion is posted at once.
            if (billing.pendingPurchases.isEmpty()) {
                MRGSLog.d("restoreTransaction list is empty");
                billing.restoring = false;
                billing.scheduleRestoreCompleted();
            } else {
                // Iterates the live queue while UI-thread deliveries may poll it. The queue's
                // iterator is weakly consistent and does not throw when that happens.
                for (final PurchaseResultInfo info : billing.pendingPurchases) {
                    billing.proceedPurchase(info);
                }
            }
        }

        @Override
        public void onFailure(@NonNull MRGSError error) {
            final HuaweiBilling billing = owner;

            // Clears the flag so a new restore can start. The delegate gets no completion or error
            // callback.
            billing.restoring = false;

            MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
        }
    }


    @Override
    public void onActivityStop() {
        // Attempts a reconnect, which does nothing if a connection is already up or in progress.
        MRGSLog.function();
        connectToService();
    }

    @Override
    public void onActivityStart() {
        MRGSLog.function();
    }

    @Override
    public void buyItem(@NonNull MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        // The annotation is not checked at run time, so a null request is reported as code 3 with
        // no product.
        if (purchaseRequest == null) {
            notifyPurchaseError(MRGSBillingError.createMrgsError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        startPurchase(purchaseRequest);
    }

    private void connectToService() {
        MRGSLog.d(TAG + " connectToService: connected=" + connected + " connecting=" + connecting);
        // The connected and connecting flags keep repeated calls from starting overlapping
        // environment checks.
        if (connected || connecting) {
            return;
        }

        connecting = true;

        iapClient
                .isEnvReady(true)
                .addOnSuccessListener(this::onBillingSetupFinished)
                .addOnFailureListener(this::onBillingSetupFailed);
    }

    /**
     * Logs the failure by status code, then still drains the queue. The queued tasks run with
     * connected false, so an availability callback reports false and other tasks run against the
     * client anyway.
     */
    private void onBillingSetupFailed(@NonNull Exception e) {
        MRGSLog.d(TAG + " onBillingSetupFailed");
        connecting = false;
        connected = false;

        if (e instanceof IapApiException) {
            final Status status = ((IapApiException) e).getStatus();

            if (status.getStatusCode() == 60050) {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            } else if (status.getStatusCode() == 60054) {
                MRGSLog.d(TAG + " connection failed, case: The current region does not support HUAWEI IAP.");
            } else {
                MRGSLog.d(TAG + " connection failed, case: " + e);
            }

        } else {
            MRGSLog.d(TAG + " connection failed, case: " + e);
        }
        // The queue is copied and then cleared, so a task queued after the copy waits for the next
        // setup instead of being lost or run twice.
        final LinkedList<Runnable> toExecute = new LinkedList<>(pendingTasks);
        pendingTasks.clear();
        while (!toExecute.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(toExecute.poll());
        }
    }

    /**
     * connected becomes true only for return code 0. The result is stored even on failure and is
     * later read for the carrier id.
     */
    private void onBillingSetupFinished(IsEnvReadyResult initResult) {
        connecting = false;
        connected = initResult.getReturnCode() == 0;

        this.envReadyResult = initResult;

        if (!connected) {
            final Status status = initResult.getStatus();
            // Falls back to -1 and "unknown error" when there is no status. These values are used
            // only in the log line.
            final int responseCode = status != null ? status.getStatusCode() : -1;
            final String message = status != null ? status.getStatusMessage() : "unknown error";
            MRGSLog.d(TAG + String.format(" can not connect to billing service cause code=%d and message=%s ", responseCode, message));
        } else {
            MRGSLog.d(TAG + " onBillingSetupFinished");
        }
        final LinkedList<Runnable> toExecute = new LinkedList<>(pendingTasks);
        pendingTasks.clear();
        while (!toExecute.isEmpty()) {
            MRGSThreadUtil.runOnUiThread(toExecute.poll());
        }
    }

    private static void launchIapActivity(Activity activity, StartIapActivityResult result) {
        // A null result launches nothing and is not reported.
        if (result != null) {
            result.startActivity(activity);
        }
    }

    private static void logIapActivityFailure(Exception e) {
        MRGSLog.d("Huawei startIapActivity onFailure: " + e.getMessage());
    }

    /**
     * A null result, a null status or a status without resolution is reported as code 1. Otherwise
     * the status is wrapped and passed as the "resolution" extra to the proxy activity, which the
     * given activity starts.
     */
    private void onPurchaseIntentResult(HmsProduct product, Activity activity, PurchaseIntentResult result) {
        MRGSLog.d(TAG + " createPurchaseIntent, onSuccess");
        if (result == null) {
            MRGSLog.d(TAG + " result is null");
            final String messageText = "result is null";
            notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                    1,
                    messageText
            ), product);
            return;
        }
        Status status = result.getStatus();
        if (status == null) {
            MRGSLog.d(TAG + " status is null");
            final String messageText = "status is null";
            notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                    1,
                    messageText
            ), product);
            return;
        }
        if (status.hasResolution()) {
            StatusFix statusFix = new StatusFix(status);
            Intent intent = new Intent(activity, HuaweiBillingProxyActivity.class);
            intent.putExtra("resolution", statusFix);
            activity.startActivity(intent);
        } else {
            MRGSLog.d(TAG + " resolution intent is null");
            final String messageText = "resolution intent is null";
            notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                    1,
                    messageText
            ), product);
        }
    }

    private void onCreatePurchaseIntentFailed(HmsProduct product, Exception e) {
        MRGSLog.d(TAG + " createPurchaseIntent, onFiled: " + e);

        // Every creation failure is reported as code 1 with the exception message, whatever its
        // type.
        notifyPurchaseError(MRGSBillingError.createLegacyHuaweiError(
                1,
                e.getMessage()
        ), product);
    }
}
