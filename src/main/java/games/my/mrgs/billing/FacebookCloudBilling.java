/*
 * Connects the MRGS billing interface to the Facebook cloud-gaming InAppPurchaseLibrary. Product
 * loading, purchases and restores first go through an availability check: waiting callbacks are
 * queued and all answered by a single onReady request. Catalog entries are cached by SKU. Each
 * purchase or restored purchase then goes through processPurchase. That method either delivers an
 * already-stored transaction at once, or sends a receipt check to the MRGS server and parks the
 * result in pendingPurchaseResult. The server answers through onEvent or onError; on success the
 * owned purchases are read back, "cons" products are consumed, others are saved to
 * transactionStorage, and the parked result is delivered. Every delegate callback is posted to the
 * UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import com.facebook.FacebookRequestError;
import com.facebook.GraphResponse;
import com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingCallback;
import games.my.mrgs.billing.internal.BillingDiagnosticInfo;
import games.my.mrgs.billing.internal.BillingEventListener;
import games.my.mrgs.billing.internal.DeveloperPayloadStore;
import games.my.mrgs.billing.internal.JsonProduct;
import games.my.mrgs.billing.internal.PurchaseInfo;
import games.my.mrgs.billing.internal.PurchaseLog;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.internal.MRGSRequest;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONObject;

final class FacebookCloudBilling extends MRGSBilling implements BillingEventListener {

    private final Context context;
    /**
     * Empty until setDelegate is called; each notify method checks presence, so results produced
     * before a delegate is set are dropped.
     */
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Product cache keyed by SKU, filled only by successful product loads. Purchases, restores and
     * server answers can only be matched to products present here.
     */
    private final ConcurrentHashMap<String, JsonProduct> products = new ConcurrentHashMap<>();
    /**
     * During a restore, holds one entry per restored purchase still awaiting a result. Each
     * delivered success or failure polls one entry, and the restore ends when the queue is empty.
     */
    private final ConcurrentLinkedQueue<PurchaseInfo> restoredPurchases = new ConcurrentLinkedQueue<>();
    /**
     * Set at the start of every purchase, before any validation, so onError can recover the SKU
     * when the server answer carries none.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseRequest> lastPurchaseRequest = Optional.empty();
    /**
     * Result built by processPurchase while its receipt check is pending. It is delivered later by
     * queryOwnedPurchases or consumePurchase, once the server has confirmed.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingPurchaseResult = Optional.empty();
    /**
     * Remembers transaction ids of non-"cons" purchases per user, so processPurchase can deliver
     * them again without another receipt check.
     */
    private final TransactionStorage transactionStorage = new TransactionStorage();
    /**
     * Callers waiting on the current onReady request, guarded by synchronizing on the list itself.
     */
    private final ArrayList<BiConsumer<Boolean, String>> availabilityCallbacks = new ArrayList<>();
    /**
     * True from the moment an onReady request is started until its response has been handled.
     * While it is set, new callers only join the queue.
     */
    private volatile boolean availabilityCheckInProgress = false;
    /**
     * SKUs whose receipt check has been sent but not yet answered. It prevents a second check for
     * the same SKU, for example when a restore and a purchase overlap.
     */
    private final List<String> sentReceiptSkus = Collections.synchronizedList(new ArrayList<String>());
    /**
     * When set, every successful products response triggers restoreTransaction.
     */
    private boolean autoRestore;
    /**
     * Guards against overlapping restores. It is cleared when the service is unavailable, when
     * collecting purchases fails, or when restoredPurchases drains.
     */
    private volatile boolean restoreInProgress;
    /**
     * Stores the developer payload per product id so that failure reports and consumable receipt
     * checks can find it later.
     */
    private final DeveloperPayloadStore payloadStore = new DeveloperPayloadStore();

    FacebookCloudBilling(Context context) {
        super();
        this.context = context;
    }

    /**
     * Posted to the UI thread like every other delegate callback, because it can be reached from
     * library response threads.
     */
    private void dispatchRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> notifyBillingDelegateRestoreCompleted());
    }

    private void notifyBillingDelegateRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    @Override
    public final void autoRestoreTransactions(boolean value) {
        MRGSLog.d("k autoRestoreTransactions is " + (value ? "enabled" : "disabled"));
        autoRestore = value;
    }

    @Override
    public final void buyItem(String productIdentifier) {
        MRGSLog.function();
        // Same path as the two-argument form, with an empty developer payload.
        buyItem(productIdentifier, "");
    }

    @Override
    public final void buyItem(String productIdentifier, String developerPayload) {
        MRGSLog.function();
        // A null SKU is reported as a failed purchase with no product, so the delegate receives an
        // event with an empty product id.
        if (productIdentifier == null) {
            reportError(MRGSBillingError.createMrgsError(3, "Sku can not be null"), null);
        } else {
            startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(productIdentifier, developerPayload));
        }
    }

    @Override
    public final List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a copy, so later cache updates do not change a list the caller already holds.
        return new ArrayList<>(products.values());
    }

    @Override
    public final MRGSBillingProduct getProductInfo(String inProductIdentifier) {
        // Returns null when the SKU is null or not cached.
        return findProduct(inProductIdentifier).orElse(null);
    }

    @Override
    public final boolean isBillingAvailable(Context context) {
        // Only checks that the library class is on the classpath; it makes no request. The
        // callback overload asks the library through onReady.
        try {
            Class.forName("com.facebook.gamingservices.cloudgaming.InAppPurchaseLibrary");
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    @Override
    public final void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        MRGSLog.function();
        // A null callback is ignored. Only the availability flag is passed on to the public
        // callback.
        if (callback != null) {
            queueAvailabilityCheck(context, (available, errorMessage) -> invokeAvailableCallback(callback, available, errorMessage));
        }
    }

    private static void invokeAvailableCallback(MRGSBillingAvailableCallback callback, Boolean available, String errorMessage) {
        callback.onAvailable(available);
    }

    /**
     * Merges concurrent availability checks: every caller's callback is queued, but only the
     * caller that finds no check running starts onReady. All queued callbacks are then answered by
     * handleAvailabilityResponse.
     */
    private void queueAvailabilityCheck(Context context, BiConsumer<Boolean, String> callback) {
        if (callback == null) {
            return;
        }

        synchronized (availabilityCallbacks) {
            availabilityCallbacks.add(callback);
        }

        if (!availabilityCheckInProgress) {
            availabilityCheckInProgress = true;
            InAppPurchaseLibrary.onReady(
                context,
                (response) -> handleAvailabilityResponse(response));
        }
    }

    @Override
    public final void openSubscriptionManager(Activity activity) {
        // No subscription management is offered for this billing; the call only logs.
        MRGSLog.d("Not supported yet for facebook-cloud billing");
    }

    @Override
    public final void requestProductsInfo(final MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markLoadProductsCalled();

        // An empty request fails at once with error code 3, without contacting the library.
        if (request.isEmpty()) {
            MRGSBillingError error = MRGSBillingError.createMrgsError(
                3,
                "productsRequest with empty products");
            dispatchProductsError(new ProductsResponse(error));
        } else {
            // Products are requested only after availability is confirmed; an unavailable result
            // is turned into a products error by requestProductDetails.
            queueAvailabilityCheck(
                context,
                (available, errorMessage) -> requestProductDetails(request, available, errorMessage));
        }
    }

    @Override
    public final void redeemPromoCode(String promoCode) {
    }

    @Override
    public final void restoreTransaction() {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markRestoreTransactionsCalled();

        // A restore needs the cache, because OwnedPurchasesCollector takes each purchase's type
        // from it. Restores requested before any product load are dropped with a log line.
        if (products.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
        } else if (restoreInProgress) {
            MRGSLog.d("restoreTransaction is already running");
        } else {
            // The flag is set before the asynchronous check so that a second call arriving in the
            // meantime is rejected.
            restoreInProgress = true;
            isBillingAvailable(context,
                (available) -> restorePurchases(available));
        }
    }

    @Override
    public final void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        // A null request is reported as a failed purchase with no product, like a null SKU in the
        // string overload.
        if (purchaseRequest == null) {
            reportError(MRGSBillingError.createMrgsError(
                3, "MRGSBankPurchaseRequest can not be null"), null);
        } else {
            startPurchase(purchaseRequest);
        }
    }

    @Override
    public final void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        // Passing null clears the delegate, after which results are no longer delivered.
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public final String getBillingName() {
        return "facebook-cloud";
    }

    /**
     * Shared lookup for purchases, server answers and getProductInfo; a null SKU or one not in the
     * cache gives an empty Optional.
     */
    private Optional<JsonProduct> findProduct(String skuId) {
        MRGSLog.function();

        if (skuId != null && products.containsKey(skuId)) {
            JsonProduct product = products.get(skuId);
            MRGSLog.d("getProductInfoInternal item is: " + product);
            return Optional.ofNullable(product);
        } else {
            MRGSLog.d("getProductInfoInternal item is: null");
            return Optional.empty();
        }
    }

    /**
     * Runs as an availability callback. When the service is unavailable it reports error code 1
     * with the library's message, or a fixed text if there is none. Otherwise it loads the
     * catalog, caches every returned product and reports the rest of the request as invalid.
     */
    private void requestProductDetails(final MRGSBillingEntities.MRGSBankProductsRequest request, Boolean available, String errorMessage) {
        if (!available) {
            final String error;
            if (errorMessage != null) {
                error = errorMessage;
            } else {
                error = "requestProductsInfoWithRequest failed, case service unavailable";
            }
            MRGSBillingError err = MRGSBillingError.createMrgsError(
                1, error);
            dispatchProductsError(new ProductsResponse(err));
        } else {
            ProductCollector collector = new ProductCollector(context, request);
            collector.collectProducts(new BillingCallback<List<JsonProduct>>() {
                @Override
                public final void onSuccess(List products) {
                    // The raw List from the callback is cast to JsonProduct elements. Every
                    // element put into it by ProductCollector is a parsed product.
                    for (JsonProduct product : (ArrayList<JsonProduct>) products) {
                        FacebookCloudBilling.this.cacheProduct(product);
                    }

                    // For example, a request for a, b and c where the catalog yields a and c
                    // produces products [a, c] and invalid [b].
                    List<String> invalidProducts = new LinkedList<>();
                    HashSet<String> validProductIdsFromServer = new HashSet<>();
                    for (JsonProduct product : (ArrayList<JsonProduct>) products) {
                        validProductIdsFromServer.add(product.sku);
                    }
                    // Any requested id that is missing from the catalog is reported as invalid.
                    for (MRGSPair<String, String> pair : request.getItems()) {
                        String id = pair.first;
                        if (!validProductIdsFromServer.contains(id)) {
                            invalidProducts.add(id);
                        }
                    }

                    ProductsResponse response = new ProductsResponse(products, invalidProducts);
                    FacebookCloudBilling.this.dispatchProductsResponse(response);
                }

                @Override
                public final void onError(MRGSBillingError error) {
                    FacebookCloudBilling.this.dispatchProductsError(new ProductsResponse(error));
                }
            });
        }
    }

    /**
     * Both this and the error path post to the UI thread, because the catalog response can arrive
     * on another thread.
     */
    private void dispatchProductsResponse(ProductsResponse response) {
        MRGSBillingEntities.MRGSBankProductsResponse productsResponse = response;
        MRGSThreadUtil.runOnUiThread(() -> notifyBillingDelegateProductsResponse(productsResponse));
    }

    private void notifyBillingDelegateProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }

        // After the delegate has seen the products, a restore may start; restoreTransaction
        // ignores the call while one is already running.
        if (autoRestore) {
            restoreTransaction();
        }
    }

    private void dispatchProductsError(ProductsResponse response) {
        MRGSBillingEntities.MRGSBankProductsResponse productsResponse = response;
        MRGSThreadUtil.runOnUiThread(() -> notifyBillingDelegateProductsError(productsResponse));
    }

    /**
     * Failures go through the UI thread and also count toward a running restore in
     * notifyFailedPurchase.
     */
    private void dispatchFailedPurchase(PurchaseEvent purchaseEvent) {
        MRGSBillingEntities.MRGSBankPurchaseResult result = purchaseEvent;
        MRGSThreadUtil.runOnUiThread(() -> notifyFailedPurchase(result));
    }

    private void notifyBillingDelegateProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    /**
     * Replaces any entry with the same SKU. Transaction fields that processPurchase wrote into the
     * old object are not carried over to the new one.
     */
    private void cacheProduct(JsonProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.sku + "; item: " + product);
        products.put(product.sku, product);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Loads the whole catalog in a single call and keeps the requested entries, each tagged with
     * the type given in the request.
     */
    static final class ProductCollector {
        /**
         * Set by collectProducts before the request starts, since the response handler reports
         * through it.
         */
        private BillingCallback<List<JsonProduct>> callback;
        /**
         * Maps requested product id to the type given in the request; it doubles as the filter for
         * which catalog entries are kept.
         */
        private final TreeMap<String, String> productTypes = new TreeMap<>();
        private final ArrayList products;
        private final Context context;

        /**
         * If an id appears more than once in the request, the last type given for it is kept.
         */
        public ProductCollector(Context context, MRGSBillingEntities.MRGSBankProductsRequest request) {
            this.context = context;
            products = new ArrayList<>(request.getItems().size());

            for (MRGSPair<String, String> pair : request.getItems()) {
                productTypes.put(pair.first, pair.second);
            }
        }

        /**
         * The callback must be stored before fetchCatalog, because the response handler uses it.
         */
        public final void collectProducts(BillingCallback<List<JsonProduct>> cb) {
            callback = cb;
            fetchCatalog();
        }

        void fetchCatalog() {
            InAppPurchaseLibrary.getCatalog(context, (result) -> handleCatalogResponse(result));
        }

        /**
         * A library error ends the collection with a Facebook cloud error that carries the
         * library's code and message. Otherwise each catalog entry is parsed and tagged with its
         * requested type.
         */
        private void handleCatalogResponse(GraphResponse response) {
            if (response.getError() != null) {
                FacebookRequestError error = response.getError();

                String errorMessage = "MRGSFacebookCloudBilling.ProductCollector error loading skuDetails. Response message: " + error;
                MRGSLog.error(errorMessage);

                callback.onError(MRGSBillingError.createFacebookCloudError(error.getErrorCode(), error.getErrorMessage()));
            } else {
                final JSONArray jSkus = response.getJSONArray();
                if (jSkus != null) {
                    for (int i = 0; i < jSkus.length(); i++) {
                        try {
                            PlaceholderProduct p = JsonProduct.fromJson(jSkus.getJSONObject(i));
                            // Catalog entries whose SKU was not requested get a null type and are
                            // skipped. With request {a: "cons"} and catalog [a, x], only a is
                            // kept, tagged "cons".
                            p.type = productTypes.get(p.sku);
                            if (p.type != null) {
                                products.add(p);
                            }
                        } catch (Throwable e) {
                            // A bad entry is logged and skipped, so one unparsable product does
                            // not fail the whole load.
                            MRGSLog.error("MRGSFacebookCloudBilling.ProductCollector error parse skuDetails: " + e);
                        }
                    }
                }

                // Success is reported even when the response has no array, in which case the list
                // is empty and every requested id becomes invalid.
                callback.onSuccess(products);
            }
        }
    }

    /**
     * Reads the purchases the library reports as owned and tags each one with the type of its
     * cached product, for the restore flow.
     */
    static final class OwnedPurchasesCollector {
        private BillingCallback<List<PurchaseInfo>> callback;
        private final Context context;
        private final Map<String, JsonProduct> products;

        /**
         * The restore passes a read-only view of the live cache, so products cached while the
         * request runs are visible when types are looked up.
         */
        public OwnedPurchasesCollector(Context context, Map<String, JsonProduct> typedProducts) {
            this.context = context;
            products = typedProducts;
        }

        public final void collectPurchases(BillingCallback<List<PurchaseInfo>> cb) {
            callback = cb;
            fetchPurchases();
        }

        private void fetchPurchases() {
            InAppPurchaseLibrary.getPurchases(context, (response) -> handlePurchasesResponse(response));
        }

        private void handlePurchasesResponse(GraphResponse response) {
            if (response.getError() != null) {
                FacebookRequestError error = response.getError();

                String errorMessage = "MRGSFacebookCloudBilling.OwnedPurchasesCollector error loading transactions. Response message: " + error;
                MRGSLog.error(errorMessage);

                callback.onError(MRGSBillingError.createFacebookCloudError(error.getErrorCode(), error.getErrorMessage()));
            } else {
                final JSONArray jPurchases = response.getJSONArray();
                if (jPurchases == null) {
                    // A response without a purchases array counts as an empty restore, not an
                    // error.
                    callback.onSuccess(new ArrayList<PurchaseInfo>());
                } else {
                    BillingCallback<List<PurchaseInfo>> purchasesCallback = callback;
                    final ArrayList<PurchaseInfo> ownedPurchases = new ArrayList<>();

                    for (int i = 0; i < jPurchases.length(); i++) {
                        try {
                            PurchaseInfo info = PurchaseInfo.from(jPurchases.getJSONObject(i));
                            // A purchase whose product is not in the map throws here; it is logged
                            // by the catch below and left out of the result.
                            info.setType(products.get(info.getProductId()).type);
                            ownedPurchases.add(info);
                        } catch (Throwable e) {
                            MRGSLog.error("MRGSFacebookCloudBilling.OwnedPurchasesCollector error parse skuDetails: " + e);
                        }
                    }

                    purchasesCallback.onSuccess(ownedPurchases);
                }
            }
        }
    }

    /**
     * Runs after the server accepts a receipt check. It reads the owned purchases again to find
     * the first one for this product, then either consumes it or delivers the parked result.
     */
    private void queryOwnedPurchases(JsonProduct product) {
        final JsonProduct target = product;
        InAppPurchaseLibrary.getPurchases(
            context,
            (response) -> {
                if (response == null) {
                    reportError(MRGSBillingError.createFacebookCloudError(1,
                        "InAppPurchaseLibrary.consumePurchase, failed: response is null"), target);
                } else {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        MRGSLog.d("k InAppPurchaseLibrary.consumePurchase, failed: " + error);
                        reportError(MRGSBillingError.createFacebookCloudError(error.getErrorCode(), error.getErrorMessage()), target);
                    } else {
                        // Look up the unconsumed purchase of this product
                        final JSONArray jPurchases = response.getJSONArray();
                        if (jPurchases == null) {
                            reportError(MRGSBillingError.createFacebookCloudError(1,
                                "InAppPurchaseLibrary.getPurchases didn't have unconsumed purchases"), target);
                        } else {
                            PurchaseInfo purchaseInfo = null;

                            // Stops at the first entry for the SKU; entries that fail to parse are
                            // skipped and the search goes on.
                            for (int n = 0; n < jPurchases.length(); n++) {
                                try {
                                    PurchaseInfo info = PurchaseInfo.from(jPurchases.getJSONObject(n));
                                    if (target.sku.equals(info.getProductId())) {
                                        // If we found the purchase to consume
                                        purchaseInfo = info;
                                        break;
                                    }
                                } catch (Throwable thr) {
                                    // Ignore parsing errors
                                    MRGSLog.d("k couldn't parse unconsumed purchase: " + thr);
                                }
                            }

                            if (purchaseInfo == null) {
                                reportError(MRGSBillingError.createFacebookCloudError(1,
                                    "InAppPurchaseLibrary.getPurchases didn't contain expected purchase"), target);
                            } else {
                                // Only an unconsumed "cons" purchase is consumed. A purchase that
                                // the server already reports as consumed, or one of another type
                                // (kept so that restore finds it), gets the stored result
                                // delivered straight away.
                                if (purchaseInfo.isConsumed() || !target.type.equals("cons")) {
                                    if (!target.type.equals("cons")) {
                                        final String transactionId = purchaseInfo.getPaymentId();
                                        String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                                        transactionStorage.saveTransaction(transactionId, userId);
                                    }
                                    // Delivers whatever processPurchase last stored as pending; an
                                    // empty Optional delivers nothing.
                                    dispatchPurchaseResult(pendingPurchaseResult);
                                } else {
                                    consumePurchaseAsync(target, purchaseInfo);
                                }
                            }

                        }
                    }
                }
            });
    }

    /**
     * Moves the library call off the calling thread, since onEvent is invoked by the server-answer
     * path.
     */
    private void queryPurchasesAsync(final JsonProduct product) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> queryOwnedPurchases(product));
    }

    private void consumePurchaseAsync(final JsonProduct product, final PurchaseInfo purchaseInfo) {
        MRGSLog.function();
        MRGSThreadUtil.invokeInBackground(() -> consumePurchase(product, purchaseInfo));
    }

    /**
     * Uses the purchase token that processPurchase copied into the product. On success it delivers
     * the parked result, and on any failure it reports a failed purchase for the product.
     */
    private void consumePurchase(final JsonProduct product, final PurchaseInfo purchaseInfo) {
        final JsonProduct target = product;
        InAppPurchaseLibrary.consumePurchase(context, product.purchaseToken,
            (response) -> {
                if (response == null) {
                    reportError(MRGSBillingError.createFacebookCloudError(1,
                        "InAppPurchaseLibrary.consumePurchase, failed: response is null"), target);
                } else {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        MRGSLog.d("k InAppPurchaseLibrary.consumePurchase, failed: " + error);
                        reportError(MRGSBillingError.createFacebookCloudError(error.getErrorCode(), error.getErrorMessage()), target);
                    } else {
                        if (!target.type.equals("cons")) {
                            final String transactionId = purchaseInfo.getPaymentId();
                            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
                            transactionStorage.saveTransaction(transactionId, userId);
                        }
                        dispatchPurchaseResult(pendingPurchaseResult);
                    }
                }
            });
    }

    /**
     * Copies and clears the queue and resets the flag under one lock. Callbacks then run outside
     * the lock, and callers arriving from now on start a new onReady request instead of joining a
     * finished one.
     */
    private void handleAvailabilityResponse(GraphResponse response) {
        MRGSLog.d("k isBillingAvailable response: " + response);

        final ArrayList<BiConsumer<Boolean, String>> callbacks;
        synchronized (availabilityCallbacks) {
            callbacks = new ArrayList<>(availabilityCallbacks);
            availabilityCallbacks.clear();
            availabilityCheckInProgress = false;
        }

        // On error every waiting callback receives false along with the response text, and a
        // purchase log report is sent. Failures while sending are only logged.
        if (response.getError() != null) {
            for (BiConsumer<Boolean, String> callback : callbacks) {
                callback.accept(false, response.toString());
            }

            try {
                PurchaseLog.logInfo("isBillingAvailable", "InAppPurchaseLibrary.onReady: " + response);
                PurchaseLog.getInstance().sendReport("InAppPurchaseLibrary");
            } catch (Throwable thr) { MRGSLog.error(thr.toString()); }
        } else {
            // Billing counts as available only when the library answers with an empty JSON object
            JSONObject jPurchases = response.getJSONObject();
            // An object of {} gives true; a null object or one with any key gives false.
            final boolean result = jPurchases != null && jPurchases.length() == 0;
            for (BiConsumer<Boolean, String> callback : callbacks) {
                callback.accept(result, null);
            }
        }
    }

    /**
     * Runs as the availability callback of restoreTransaction. It collects owned purchases and
     * sends each one through processPurchase. Completion is signalled when the list is empty or
     * when every entry has produced a success or failure result.
     */
    private void restorePurchases(boolean available) {
        if (!available) {
            restoreInProgress = false;
            MRGSLog.d("restoreTransaction failed, case service unavailable");
        } else {
            // Leftovers from an earlier restore are dropped so the count matches only this
            // restore's purchases.
            restoredPurchases.clear();

            OwnedPurchasesCollector collector = new OwnedPurchasesCollector(context, Collections.unmodifiableMap(products));
            collector.collectPurchases(new BillingCallback<List<PurchaseInfo>>() {
                @Override
                public final void onSuccess(List items) {
                    restoredPurchases.addAll(items);

                    // Nothing to restore: the restore ends at once and the delegate is told it
                    // completed.
                    if (restoredPurchases.isEmpty()) {
                        MRGSLog.d("restoreTransaction list is empty");
                        restoreInProgress = false;
                        dispatchRestoreCompleted();
                    } else {
                        for (final PurchaseInfo purchaseInfo : restoredPurchases) {
                            // Each result later polls one entry from restoredPurchases, either
                            // directly for stored transactions or after the server answer.
                            processPurchase(purchaseInfo);
                        }
                    }
                }

                @Override
                public final void onError(MRGSBillingError error) {
                    // The flag is reset so that a later call can start a new restore.
                    restoreInProgress = false;
                    MRGSLog.d("restoreTransaction error, cause: " + error.getErrorText());
                }
            });
        }
    }

    /**
     * Checks run in a fixed order, and each failure reports a failed purchase and stops: known
     * SKU, current activity, known current user, then payload size. Only then is the payload
     * stored and availability queued.
     */
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markBuyItemCalled();

        // Recorded before any check, so a server error without a SKU still maps to the product the
        // caller asked for.
        lastPurchaseRequest = Optional.of(purchaseRequest);

        final Activity activity = MRGService.getInstance().getCurrentActivity();

        // Look for the product.
        Optional<JsonProduct> opt = findProduct(purchaseRequest.getProductId());
        if (!opt.isPresent()) {
            MRGSBillingError error = MRGSBillingError.createMrgsError(
                3, "Invalid SKU: " + purchaseRequest.getProductId());
            reportError(error, new PlaceholderProduct(purchaseRequest.getProductId()));
            return;
        }

        final JsonProduct product = opt.get();

        if (activity == null) {
            reportError(MRGSBillingError.createMrgsError(
                1, "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportError(MRGSBillingError.createMrgsError(
                2, "[MRGS] BuyItem: current user is unknown! Payment is not available!"),
                product);
            return;
        }

        final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);

        // The limit is on encoded bytes, not characters; a payload of 130 two-byte characters
        // encodes to 260 bytes and is rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            reportError(MRGSBillingError.createMrgsError(
                1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }
        // Kept per product id so that reportError and the consumable receipt check in
        // processPurchase can read it back.
        payloadStore.putDeveloperPayload(purchaseRequest.getProductId(), developerPayload);

        queueAvailabilityCheck(context,
            (available, errorMessage) -> launchPurchase(product, purchaseRequest, available, errorMessage));
    }

    /**
     * Runs as the availability callback of startPurchase. If the service is available it opens the
     * library purchase flow; otherwise it reports a failed purchase for the product.
     */
    private void launchPurchase(final JsonProduct product, final MRGSBillingEntities.MRGSBankPurchaseRequest purchaseRequest, Boolean available, String errorMessage) {
        if (!available) {
            restoreInProgress = false;
            final String error;
            if (errorMessage != null) {
                error = errorMessage;
            } else {
                error = "buyItem failed, case service unavailable";
            }
            MRGSBillingError err = MRGSBillingError.createMrgsError(
                1, error);
            reportError(err, product);
        } else {
            final String sku = product.sku;
            final String developerPayload = purchaseRequest.getDeveloperPayload().orElse(null);

            // Metrics are counted only once the flow actually starts, so purchases rejected
            // earlier are not recorded as started.
            BillingMetrics.onPurchaseStarted();

            // Launch the billing flow.
            final JsonProduct target = product;
            InAppPurchaseLibrary.purchase(context, sku, developerPayload, (response) -> {
                MRGSLog.d("k InAppPurchaseLibrary.purchase, onCompleted");
                MRGSLog.function();
                if (response == null) {
                    MRGSLog.d("k Purchase response is null");
                    reportError(MRGSBillingError.createFacebookCloudError(1, "Purchase response is null"), target);
                } else {
                    FacebookRequestError error = response.getError();
                    if (error != null) {
                        // Error code that the library reports when the user cancels the purchase
                        if (error.getErrorCode() == 2581004) {
                            BillingMetrics.onPurchaseCanceled();
                            MRGSLog.function();
                            MRGSBillingError err = MRGSBillingError.createFacebookCloudError(error.getErrorCode(), "User canceled purchase");
                            // Cancellation goes to the delegate's cancelled-purchase callback, not
                            // the failure callback, and is not logged as a request failure.
                            dispatchCancelledPurchase(new PurchaseEvent(target.sku, target, err, target.developerPayload));
                        } else {
                            MRGSLog.d("k InAppPurchaseLibrary.purchase, failed: " + error);
                            BillingMetrics.onPurchaseFailed();
                            reportError(MRGSBillingError.createFacebookCloudError(error.getErrorCode(), error.getErrorMessage()), target);
                        }
                    } else {
                        // A response with no error and no JSON body is still reported as a
                        // failure, with code 0.
                        JSONObject jPurchase = response.getJSONObject();
                        if (jPurchase == null) {
                            MRGSLog.d("k InAppPurchaseLibrary.purchase, jPurchase is null");
                            reportError(MRGSBillingError.createFacebookCloudError(0, "purchase response is null"), target);
                        } else {
                            BillingMetrics.onPurchased();
                            // A successful purchase follows the same receipt-check path as
                            // restored purchases.
                            processPurchase(PurchaseInfo.from(jPurchase));
                        }
                    }
                }
            });
        }
    }

    /**
     * Shared by new and restored purchases. It copies the transaction id, raw JSON and token into
     * the cached product, then builds the result event. A transaction already stored for this user
     * is delivered at once; otherwise the event is parked and a receipt check is queued for the
     * MRGS server.
     */
    private void processPurchase(PurchaseInfo purchaseInfo) {
        MRGSLog.function();
        MRGSLog.function();

        final String productId = purchaseInfo.getProductId();
        Optional<JsonProduct> opt = findProduct(productId);
        if (opt.isPresent()) {
            final JsonProduct product = opt.get();
            product.transactionId = purchaseInfo.getPaymentId();
            product.originalJson = purchaseInfo.getOriginalPurchase().toString();
            // consumePurchase later reads this token from the product.
            product.purchaseToken = purchaseInfo.getPurchaseToken();

            final String dataSignature = purchaseInfo.getSignedRequest();
            final String payload = purchaseInfo.getDeveloperPayload();
            MRGSLog.vp("dataSignature = " + dataSignature);
            MRGSLog.vp("payload = " + payload);

            PurchaseDetails outInfo = new PurchaseDetails();
            outInfo.setTransactionId(purchaseInfo.getPaymentId());
            outInfo.setRawPurchaseResult(purchaseInfo.getOriginalPurchase().toString());
            outInfo.setSignature(dataSignature);
            Optional<MRGSBillingEntities.MRGSBankPurchaseResult> outEvent = Optional.of(new PurchaseEvent(product.sku, product, outInfo, payload));

            String transactionId = outInfo.getTransactionId();
            String userId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            // Only non-"cons" transactions are ever saved, so this shortcut lets restored
            // permanent purchases skip the server round trip.
            if (transactionStorage.hasTransaction(transactionId, userId)) {
                dispatchPurchaseResult(outEvent);
            } else {
                // The server's answer, through onEvent, later delivers this parked event.
                pendingPurchaseResult = outEvent;

                // When a check for this SKU is already waiting, no second one is sent; the event
                // stays parked for the pending answer.
                if (!sentReceiptSkus.contains(product.sku)) {
                    MRGSRequest.BankCheckReceipt checkRequest = new MRGSRequest.BankCheckReceipt(false);
                    String priceMicro = purchaseInfo.getPrice();
                    // The price is sent only when present, parsed from the purchase's price string
                    // together with its currency.
                    if (MRGSStringUtils.isNotEmpty(priceMicro)) {
                        checkRequest.setPrice(Double.parseDouble(priceMicro), purchaseInfo.getCurrency());
                    }
                    checkRequest.setProductDescription(product.description)
                        .setProductTitle(product.title)
                        .setProductSku(product.sku)
                        .setTransactionReceipt(purchaseInfo.getSignedRequest())
                        .setTransactionId(purchaseInfo.getPaymentId())
                        .setDeveloperPayload(payload)
                        .setBilling("facebook-cloud");
                    // For "cons" products the user id stored with the developer payload takes
                    // precedence, falling back to the current user id, then to an empty string.
                    if (product.type.equals("cons")) {
                        checkRequest.setUserId(payloadStore.getPayloadUserId(purchaseInfo.getProductId()).orElse(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("")));
                    } else {
                        checkRequest.setUserId(MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
                    }
                    checkRequest.setProductType(product.type);
                    MRGSLog.vp("billing params2Send = " + checkRequest.build());
                    // Marked before queueing, so a restore running at the same time does not send
                    // a duplicate check.
                    sentReceiptSkus.add(purchaseInfo.getProductId());
                    MRGSTransferManager.addToSendingBuffer(checkRequest);
                    MRGSLog.d("Product info was send");
                }
            }
        } else {
            reportError(MRGSBillingError.createMrgsError(
                3, "[MRGS] purchaseComplete failed, case product item is null"),
                getProductInfo(productId));
        }
    }

    /**
     * Logs and sends a purchase report, then notifies the delegate through the failure path. It
     * accepts a null product, in which case the product id and payload lookup both fall back to
     * empty values.
     */
    private void reportError(MRGSBillingError error, MRGSBillingProduct product) {
        MRGSLog.function(true);

        PurchaseLog.logProduct("requestFail", "Answer from server " + error.getErrorText(), product);
        PurchaseLog.getInstance().sendReport(error.getErrorText());

        String productId = product != null ? product.getSku() : "";
        PurchaseDetails details = PurchaseDetailsFactory.fromProduct(product);
        Optional<String> payload = payloadStore.getDeveloperPayload(product != null ? product.getSku() : null);

        dispatchFailedPurchase(new PurchaseEvent(productId, product, details, error, payload.orElse("")));
    }

    /**
     * An empty Optional means no result is waiting, and nothing is delivered.
     */
    private void dispatchPurchaseResult(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> opt) {
        if (!opt.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult result = opt.get();
        MRGSThreadUtil.runOnUiThread(() -> handleSuccessfulPurchase(result));
    }

    private void dispatchCancelledPurchase(PurchaseEvent cancel) {
        MRGSBillingEntities.MRGSBankPurchaseResult result = cancel;
        MRGSThreadUtil.runOnUiThread(() -> notifyCancelledPurchase(result));
    }

    /**
     * Unlike failures, cancellations do not count toward a running restore.
     */
    private void notifyCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveCancelledPurchase(result);
        }
    }

    /**
     * During a restore, each failure accounts for one restored purchase; when the last one is
     * accounted for, the restore completes.
     */
    private void notifyFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }

        if (restoreInProgress) {
            restoredPurchases.poll();

            if (restoredPurchases.isEmpty()) {
                restoreInProgress = false;
                dispatchRestoreCompleted();
            }
        }
    }

    /**
     * Same restore bookkeeping as failures: each delivered success removes one restored entry.
     */
    private void handleSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }

        if (restoreInProgress) {
            restoredPurchases.poll();

            if (restoredPurchases.isEmpty()) {
                restoreInProgress = false;
                dispatchRestoreCompleted();
            }
        }
    }

    /**
     * Server callback for a successful receipt check. It frees the SKU for new checks and reads
     * the owned purchases to finish the purchase.
     */
    @Override
    public final void onEvent(String event, String productSku, MRGSMap parameters) {
        MRGSLog.function(true);

        MRGSLog.d("k requestSuccess answer: " + event);
        Optional<JsonProduct> opt = findProduct(productSku);
        if (!opt.isPresent()) {
            MRGSBillingError error = MRGSBillingError.createMrgsError(
                3, "Unknown sku: " + productSku);
            // An answer for an unknown SKU cannot be matched to a pending check, so every pending
            // mark is cleared and a failure is reported.
            sentReceiptSkus.clear();
            reportError(error, new PlaceholderProduct(productSku));
        } else {
            sentReceiptSkus.remove(productSku);

            JsonProduct product = opt.get();

            MRGSLog.function(true);

            queryPurchasesAsync(product);
        }
    }

    @Override
    public final void onError(int code, String errorText, String productSku, MRGSMap params) {
        // A server error without a SKU is attributed to the most recent purchase request, if there
        // is one.
        if (productSku == null) {
            if (lastPurchaseRequest.isPresent()) {
                productSku = lastPurchaseRequest.get().getProductId();
            } else {
                productSku = null;
            }
        }

        Optional<JsonProduct> opt = findProduct(productSku);
        // A known SKU frees only its own mark; otherwise all marks are cleared so later receipt
        // checks are not blocked.
        if (opt.isPresent()) {
            sentReceiptSkus.remove(productSku);
        } else {
            sentReceiptSkus.clear();
        }

        // An unknown SKU is reported with no product, so the failure event carries an empty
        // product id.
        MRGSBillingProduct placeholder = opt.isPresent() ? opt.get() : null;
        reportError(MRGSBillingError.createMrgsError(code, errorText), placeholder);
    }
}
