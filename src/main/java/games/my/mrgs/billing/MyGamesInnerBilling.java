/*
 * Implements the "my-games" billing variant on top of a BillingClient that the constructor builds,
 * registers this object with as listener, and starts at once. requestProductsInfo loads product
 * details through a SkuDetailsLoader, caches each product by SKU in products, and reports the
 * requested IDs the server did not return as invalid. buyItem resolves the SKU from that cache, so
 * products must be loaded before buying; it then checks the activity, user and payload, stores the
 * payload, and launches the flow once the device ID arrives. Outcomes return through
 * onProductsLoaded, which splits them into success, pending, cancel and failure, with purchase
 * processing moved to a background thread. pendingRequest, payloads and storeTitle carry state
 * between these steps, and every delegate notification is posted to the UI thread.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankProductsResponse;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult;
import games.my.mrgs.billing.internal.BillingCallback;
import games.my.mrgs.billing.internal.BillingClient;
import games.my.mrgs.billing.internal.BillingDiagnosticInfo;
import games.my.mrgs.billing.internal.BillingMarker;
import games.my.mrgs.billing.internal.BillingResponse;
import games.my.mrgs.billing.internal.DeveloperPayloadStore;
import games.my.mrgs.billing.internal.ProductDetailsJson;
import games.my.mrgs.billing.internal.ProductsListener;
import games.my.mrgs.billing.internal.ProductsRequest;
import games.my.mrgs.billing.internal.Purchase;
import games.my.mrgs.billing.internal.PurchaseLog;
import games.my.mrgs.billing.internal.PurchaseRequest;
import games.my.mrgs.billing.internal.SkuDetailsListener;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.TransferManager;
import games.my.mrgs.internal.api.RestClient;
import games.my.mrgs.internal.functions.Provider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public final class MyGamesInnerBilling extends MRGSMyGamesBilling implements ProductsListener {

    /**
     * Last request handed to startPurchase, set before any validation, so a start that fails still
     * replaces it; onProductsLoaded reads it to attach cancel and error results to a product ID,
     * and only one request is tracked at a time.
     */
    private Optional<MRGSBankPurchaseRequest> pendingRequest = Optional.empty();

    /**
     * Raw map from SKU string to SkuProduct; entries are only added or replaced by SKU, never
     * removed here, and it is read both on the UI thread and on the background thread in
     * processPurchases.
     */
    private final ConcurrentHashMap products =  new ConcurrentHashMap();
    private final BillingClient billingClient;
    /**
     * Developer payloads keyed by product ID, written in startPurchase and read back when results
     * arrive; two purchases of the same SKU share whichever payload was stored last.
     */
    private final DeveloperPayloadStore payloads = new DeveloperPayloadStore();
    /**
     * May be null; the notify methods then drop events rather than queue them.
     */
    private MRGSBillingDelegate delegate;
    /**
     * Store title from the last successful product load, null until one succeeds, and passed into
     * every purchase request.
     */
    private String storeTitle;
    /**
     * Read once in the constructor and reused unchanged for every purchase request.
     */
    private String appsFlyerId;

    /**
     * Casts the MRGService instance to MRGServiceImpl, so it throws ClassCastException if another
     * implementation is installed; setListener(this) is what routes purchase outcomes into
     * onProductsLoaded.
     */
    MyGamesInnerBilling() {
        final MRGServiceImpl mrgsServiceImpl = (MRGServiceImpl) MRGService.getInstance();
        final Context context = MRGService.getAppContext();
        final MRGSHost host = mrgsServiceImpl.getHost();
        final RestClient client = TransferManager.getClient();
        appsFlyerId = mrgsServiceImpl.getAppsFlyerId();

        billingClient = BillingClient.newBuilder(context)
                .setRestClient(client)
                .setHost(host)
                .setListener(this)
                .build();
        billingClient.start();
    }

    @Override
    public final String getBillingName() {
        return "my-games";
    }

    /**
     * Reports availability unconditionally without inspecting the context; the callback overload
     * below does the same and does nothing for a null callback.
     */
    @Override
    public final boolean isBillingAvailable(Context context) {
        return true;
    }

    @Override
    public final void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(true);
        }
    }

    @Override
    public final void autoRestoreTransactions(boolean restore) {
        MRGSLog.d("MRGSMyGamesBilling#autoRestoreTransactions is not supported.");
    }

    @Override
    public final void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = delegate;
    }

    /**
     * Marks the diagnostic call first, so even a rejected request is recorded; null or empty input
     * is answered with MRGS error code 3 on the UI thread, otherwise a fresh loader is created for
     * this call.
     */
    @Override
    public final void requestProductsInfo(MRGSBankProductsRequest productsRequest) {
        MRGSLog.function();
        final BillingDiagnosticInfo diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class);
        diagnosticInfo.markLoadProductsCalled();
        if (productsRequest == null || productsRequest.isEmpty()) {
            MRGSBillingError error = MRGSBillingError.createMrgsError(
                    3,
                    "productsRequest with empty products"
            );
            postProductsError(new ProductsResponse(error));
        } else {
            new SkuDetailsLoader(billingClient, productsRequest).loadProducts(new BillingCallback<List<SkuProduct>>() {
                @Override
                public void onSuccess(final List<SkuProduct> list) {
                    // The cache is filled before the response is posted, so getProductInfo already
                    // sees these products when the delegate runs.
                    for (SkuProduct product : list) {
                        addProduct(product);
                    }

                    // Invalid IDs are the requested IDs missing from the result: requesting A, B
                    // and C and receiving A and C gives [B]; a missing ID requested twice is
                    // listed twice.
                    final LinkedList<String> invalidProducts = new LinkedList<>();
                    final HashSet<String> idSet = new HashSet<>();
                    for (SkuProduct skuProduct : list) {
                        idSet.add(skuProduct.sku);
                    }
                    for (MRGSPair pair : productsRequest.getItems()) {
                        if (!idSet.contains(pair.first)) {
                            invalidProducts.add((String) pair.first);
                        }
                    }

                    final ProductsResponse response = new ProductsResponse(list, invalidProducts);
                    postProductsResponse(response);
                }

                @Override
                public void onError(MRGSBillingError error) {
                    final ProductsResponse response = new ProductsResponse(error);
                    postProductsError(response);
                }
            });
        }
    }

    @Override
    public final List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list, so callers cannot change the cache through it; ConcurrentHashMap
        // gives no particular order.
        return new ArrayList<MRGSBillingProduct>(products.values());
    }

    @Override
    public final MRGSBillingProduct getProductInfo(String sku) {
        // The null check matters because ConcurrentHashMap.get throws NullPointerException on a
        // null key; an unknown SKU also yields null.
        if (sku != null) {
            return (MRGSBillingProduct) products.get(sku);
        } else {
            return null;
        }
    }

    @Override
    public final void buyItem(String sku) {
        MRGSLog.function();
        // An empty payload is passed rather than null, so the request always carries a payload
        // string.
        buyItem(sku, "");
    }

    @Override
    public final void buyItem(String sku, String developerPayload) {
        MRGSLog.function();
        // A null SKU becomes MRGS error code 3 with no product, so the failure event carries an
        // empty product ID.
        if (sku != null) {
            startPurchase(new MRGSBankPurchaseRequest(sku, developerPayload));
        } else {
            handlePurchaseError(MRGSBillingError.createMrgsError(3, "Sku can not be null"), null);
        }
    }

    @Override
    public final void buyItem(MRGSBankPurchaseRequest mrgsBankPurchaseRequest) {
        if (mrgsBankPurchaseRequest == null) {
            handlePurchaseError(MRGSBillingError.createMrgsError(3, "MRGSBankPurchaseRequest can not be null"), null);
            return;
        }

        startPurchase(mrgsBankPurchaseRequest);
    }

    @Override
    public final void restoreTransaction() {
        MRGSLog.d("MRGSMyGamesBilling#restoreTransaction is not supported.");
    }

    @Override
    public final void redeemPromoCode(String promoCode) {
        MRGSLog.d("MRGSMyGamesBilling#redeemPromoCode is not supported.");
    }

    @Override
    public final void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for my-games billing");
    }

    private void addProduct(SkuProduct product) {
        MRGSLog.function();
        MRGSLog.d("add item sku: " + product.sku + "; item: " + product);
        // A later load of the same SKU replaces the cached product object.
        products.put(product.sku, product);
        MRGSLog.d("size: " + products.size());
    }

    /**
     * Checks run in a fixed order, each ending the attempt with its own error: cached product
     * (code 3), current activity (code 1), signed-in user, payload size (code 1). Only after all
     * pass is the payload stored, the start metric recorded and the device ID requested.
     */
    private void startPurchase(MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        final BillingDiagnosticInfo diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class);
        diagnosticInfo.markBuyItemCalled();
        pendingRequest = Optional.of(request);
        final SkuProduct productInfo = (SkuProduct) getProductInfo(request.getProductId());
        // A SKU not loaded through requestProductsInfo fails here, reported with a
        // PlaceholderProduct that holds only the ID.
        if (productInfo == null) {
            handlePurchaseError(
                    MRGSBillingError.createMrgsError(3, "Invalid SKU: " + request.getProductId()),
                    new PlaceholderProduct(request.getProductId())
            );
            return;
        }

        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            handlePurchaseError(MRGSBillingError.createMrgsError(1, "[MRGS] BuyItem: activity is null"), productInfo);
        } else {
            final Optional<String> userId = MRGSUsers.getInstance().getCurrentUserIdOptional();

            if (!userId.isPresent()) {
                handlePurchaseError(MRGSBillingError.createUserUnknownError(), productInfo);
                return;
            }

            final String payload = request.getDeveloperPayload().orElse(null);
            // The limit is on bytes in the platform default charset (UTF-8 on Android), not
            // characters: 128 two-byte letters make 256 bytes and are rejected.
            if (payload != null && payload.getBytes().length > 255) {
                handlePurchaseError(
                        MRGSBillingError.createMrgsError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"),
                        productInfo
                );
                return;
            }

            // Stored by product ID before the flow starts, so processPurchases and
            // handlePurchaseError can attach it to the outcome.
            payloads.putDeveloperPayload(request.getProductId(), payload);
            BillingMetrics.onPurchaseStarted();
            // The device ID arrives asynchronously; the purchase flow launches only from this
            // callback, using the values captured above.
            MRGSDevice.getInstance().getOpenUDID(value -> launchPurchaseFlow(productInfo, userId, payload, activity, value));
        }
    }

    /**
     * Assembles the request from the cached product details, app and device data, the auth token
     * (possibly null) and storeTitle; userId was checked present in startPurchase, so get() has a
     * value.
     */
    private void launchPurchaseFlow(SkuProduct productInfo,
                                    Optional<String> userId,
                                    String payload,
                                    Activity activity,
                                    String value) {
        final PurchaseRequest.Builder builder = PurchaseRequest.newBuilder();
        final PurchaseRequest purchaseRequest = builder.setProduct(productInfo.getDetails())
                .setAppId(MRGSApplication.getInstance().getAppId())
                .setUserId(userId.get())
                .setDeveloperPayload(payload)
                .setMygamesAuthToken(getMygamesAuthToken())
                .setDeviceId(value)
                .setCountry(MRGSDevice.getInstance().getCountry())
                .setLanguage(MRGSDevice.getInstance().getLanguage())
                .setAppVersionName(MRGSApplication.getInstance().getApplicationVersion())
                .setAppVersionCode(MRGSApplication.getInstance().getApplicationBuild())
                .setAppStoreTitle(storeTitle)
                .setAppsFlyerId(appsFlyerId)
                .build();
        billingClient.launchPurchaseFlow(activity, purchaseRequest);
    }

    /**
     * Looks the credentials provider up by reflection only when its class is present, then returns
     * the token of the first entry whose network is "mygames". Returns null when the class is
     * absent, the provider is null, no entry matches, or anything throws, since every Throwable is
     * caught and discarded.
     */
    private String getMygamesAuthToken() {
        try {
            if (MRGSReflection.isClassExists("games.my.mrgs.authentication.internal.CredentialsProvider")) {
                Provider<List<Map<String, String>>> original = (Provider<List<Map<String, String>>>) MRGSReflection
                        .createDeclaredInstance("games.my.mrgs.authentication.internal.CredentialsProvider")
                        .getOriginalInstance();
                if (original != null) {
                    List<Map<String, String>> authorizationDetails = original.get();
                    for (Map<String, String> credentials : authorizationDetails) {
                        if ("mygames".equals(credentials.get("network"))) {
                            return credentials.get("token");
                        }
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Logs and reports the error text, then posts a failed event; with a null product the event
     * has an empty product ID, and an absent payload becomes an empty string.
     */
    private void handlePurchaseError(MRGSBillingError error, MRGSBillingProduct productInfo) {
        MRGSLog.function(true);
        PurchaseLog.logProduct("requestFail", "Answer from server " + error.getErrorText(), productInfo);
        PurchaseLog.getInstance().sendReport(error.getErrorText());
        String productId = productInfo != null ? productInfo.getSku() : "";
        Optional<String> payload = payloads.getDeveloperPayload(productInfo != null ? productInfo.getSku() : null);
        postFailedPurchase(new PurchaseEvent(productId, productInfo, error, payload.orElse("")));
    }

    /**
     * Handles the result the BillingClient delivers to this registered listener: code 0 with a
     * list is success, code 1 is a user cancel, and anything else is a failure.
     */
    @Override
    public void onProductsLoaded(final BillingResponse result, final List<Purchase> list) {
        MRGSLog.function();
        // Code 0 with a null list does not count as success and falls through to the failure
        // branch, giving "onPurchasesUpdated with responseCode: 0" when the message is empty.
        if (result.getCode() == 0 && list != null) {
            BillingMetrics.onPurchased();
            handlePurchases(list);
            return;
        }

        if (result.getCode() == 1) {
            BillingMetrics.onPurchaseCanceled();
            MRGSLog.function();
            // Without a pending request the product ID is empty, so getProductInfo finds nothing
            // and the event carries no product.
            final String productId = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
            final MRGSBillingProduct productInfo = getProductInfo(productId);
            final MRGSBillingError error = MRGSBillingError.createMrgsError(0, "User canceled purchase");
            Optional<String> developerPayload;
            if (pendingRequest.isPresent()) {
                developerPayload = pendingRequest.get().getDeveloperPayload();
            } else {
                developerPayload = Optional.of("");
            }
            // Covers a pending request whose payload optional is null or empty, so the event
            // always gets a string.
            if (developerPayload == null || !developerPayload.isPresent()) {
                developerPayload = Optional.of("");
            }
            PurchaseEvent event = new PurchaseEvent(productId, productInfo, error, developerPayload.get());
            postCancelledPurchase(event);
            return;
        }

        BillingMetrics.onPurchaseFailed();
        // A non-empty server message is preferred over the code: code 7 with an empty message
        // yields "onPurchasesUpdated with responseCode: 7".
        String body = result.getMessage();
        String errorText = "";
        if (MRGSStringUtils.isNotEmpty(body)) {
            errorText = "onPurchasesUpdated with debugMessage: " + body;
        } else {
            errorText = "onPurchasesUpdated with responseCode: " + result.getCode();
        }
        final int errorCode = result.getCode();
        MRGSLog.function();
        MRGSLog.error("proceedPurchasesError: " + errorText);
        final String productId = pendingRequest.isPresent() ? pendingRequest.get().getProductId() : "";
        final MRGSBillingProduct productInfo = getProductInfo(productId);
        // Uses the my-games error factory with the server's own code, unlike the local checks that
        // use createMrgsError.
        handlePurchaseError(MRGSBillingError.createMyGamesError(errorCode, errorText), productInfo);
    }

    private void handlePurchases(List<Purchase> list) {
        MRGSLog.function();
        // Copies the list, so later changes to the caller's list do not affect the background
        // pass.
        final LinkedList<Purchase> purchases = new LinkedList<>(list);
        MRGSThreadUtil.invokeInBackground(new Runnable() {
            @Override
            public void run() {
                processPurchases(purchases);
            }
        });
    }

    /**
     * Dispatches on purchase state: 1, 2 and 0 are handled below, and any other value has no case
     * and is skipped silently.
     */
    private void processPurchases(final LinkedList<Purchase> purchases) {
        for (Purchase purchaseTransaction : purchases) {
            MRGSLog.function();
            switch (purchaseTransaction.getPurchaseState()) {
                // purchased
                case 1:
                    MRGSLog.function();
                    // A purchase for a SKU not in the cache cannot be reported as success and is
                    // turned into MRGS error code 3.
                    final SkuProduct productInfo = (SkuProduct) getProductInfo(purchaseTransaction.getProductId());

                    if (productInfo == null) {
                        handlePurchaseError(
                                MRGSBillingError.createMrgsError(3, "[MRGS] purchaseComplete. Purchase item is null"),
                                getProductInfo(purchaseTransaction.getProductId()));
                        break;
                    }

                    // Product JSON, purchase JSON and payload are only logged here; the event is
                    // built from the values below.
                    final String productInfoData = productInfo.getDetails().getRawJson();
                    final String purchaseData = purchaseTransaction.getJsonString();
                    final String payload = payloads.getDeveloperPayload(purchaseTransaction.getProductId()).orElse("");

                    MRGSLog.function();
                    MRGSLog.d("productInfo = " + productInfoData);
                    MRGSLog.d("purchaseData = " + purchaseData);
                    MRGSLog.d("payload = " + payload);

                    PurchaseDetails details = new PurchaseDetails();
                    details.setTransactionId(purchaseTransaction.getOrderId());
                    details.setRawPurchaseResult(purchaseTransaction.getJsonString());
                    // Writes the transaction data into the cached SkuProduct itself, so later
                    // getProductInfo calls return the last transaction's ID, and originalJson then
                    // holds the purchase JSON rather than the product JSON.
                    productInfo.transactionId = details.getTransactionId();
                    productInfo.originalJson = details.getRawPurchaseResult();

                    PurchaseEvent event = new PurchaseEvent(productInfo.sku, productInfo, details, payload);
                    postPurchaseResult(Optional.of(event));

                    break;

                // pending
                case 2:
                    PurchaseDetails pendingDetails = new PurchaseDetails();
                    pendingDetails.setTransactionId(purchaseTransaction.getOrderId());
                    pendingDetails.setRawPurchaseResult(purchaseTransaction.getJsonString());
                    // A pending purchase for an uncached SKU still gets a product object through a
                    // PlaceholderProduct.
                    MRGSBillingProduct pendingProduct = getProductInfo(purchaseTransaction.getProductId());
                    if (pendingProduct == null) {
                        pendingProduct = new PlaceholderProduct(purchaseTransaction.getProductId());
                    }
                    final String pendingPayload = payloads.getDeveloperPayload(purchaseTransaction.getProductId()).orElse("");
                    final PurchaseEvent pendingPurchase = new PurchaseEvent(purchaseTransaction.getProductId(), pendingProduct, pendingDetails, pendingPayload);
                    postPendingPurchase(pendingPurchase);

                    break;

                // unspecified state
                case 0:
                    // An unspecified state is reported as a failure with MRGS error code 0; the
                    // product may be null.
                    MRGSBillingProduct info = getProductInfo(purchaseTransaction.getProductId());
                    MRGSBillingError error = MRGSBillingError.createMrgsError(0, "proceedPurchase UNSPECIFIED_STATE");
                    handlePurchaseError(error, info);

                    break;
            }
        }
    }

    private void postPurchaseResult(Optional<PurchaseEvent> result) {
        // An empty optional posts nothing, so no delegate callback fires.
        if (!result.isPresent()) {
            return;
        }

        final MRGSBankPurchaseResult postResult = result.get();
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifySuccessfulPurchase(postResult);
            }
        });
    }

    /**
     * Each post method only hops to the UI thread; the matching notify method then checks the
     * delegate at run time, not when the post was made.
     */
    private void postFailedPurchase(PurchaseEvent response) {
        final MRGSBankPurchaseResult result = response;
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyFailedPurchase(result);
            }
        });
    }

    private void postProductsError(final ProductsResponse response) {
        final MRGSBankProductsResponse productsResponse = response;
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyProductsError(productsResponse);
            }
        });
    }

    private void postCancelledPurchase(PurchaseEvent response) {
        final MRGSBankPurchaseResult result = response;
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyCancelledPurchase(result);
            }
        });
    }

    private void postPendingPurchase(PurchaseEvent response) {
        final MRGSBankPurchaseResult result = response;
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyPendingPurchase(result);
            }
        });
    }

    private void postProductsResponse(final ProductsResponse response) {
        final MRGSBankProductsResponse postResult = response;
        MRGSThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                notifyProductsResponse(postResult);
            }
        });
    }

    /**
     * With no delegate set the response is discarded; the other notify methods below behave the
     * same.
     */
    private void notifyProductsResponse(final MRGSBankProductsResponse response) {
        if (delegate != null) {
            delegate.onReceiveProductsResponse(response);
        }
    }

    private void notifyProductsError(final MRGSBankProductsResponse response) {
        if (delegate != null) {
            delegate.onReceiveProductsError(response);
        }
    }

    private void notifySuccessfulPurchase(final MRGSBankPurchaseResult response) {
        if (delegate != null) {
            delegate.onReceiveSuccessfulPurchase(response);
        }
    }

    private void notifyCancelledPurchase(final MRGSBankPurchaseResult response) {
        if (delegate != null) {
            delegate.onReceiveCancelledPurchase(response);
        }
    }

    private void notifyPendingPurchase(final MRGSBankPurchaseResult response) {
        if (delegate != null) {
            delegate.onReceivePendingPurchase(response);
        }
    }

    private void notifyFailedPurchase(MRGSBankPurchaseResult response) {
        if (delegate != null) {
            delegate.onReceiveFailedPurchase(response);
        }
    }

    /**
     * Loads product details in one request: the constructor puts all requested IDs into a single
     * batch and records each ID's payload. loadProducts sends that batch with this object as
     * listener, and onSkuDetailsResult converts the reply and calls the callback once.
     */
    public final class SkuDetailsLoader implements BillingMarker, SkuDetailsListener {

        /**
         * Raw TreeMap from product ID to developer payload; a repeated ID keeps the payload given
         * last.
         */
        private final TreeMap payloads = new TreeMap();
        private final ArrayList<SkuProduct> products;
        private final LinkedList batches = new LinkedList();
        private final BillingClient billingClient;
        private BillingCallback<List<SkuProduct>> callback;

        SkuDetailsLoader(BillingClient billingClient, MRGSBankProductsRequest productsRequest) {
            this.billingClient = billingClient;
            // Sized to the number of requested items; the list is handed to the callback as is,
            // not copied.
            this.products = new ArrayList(productsRequest.getItems().size());
            ArrayList items = new ArrayList();
            for (MRGSPair pair : productsRequest.getItems()) {
                this.payloads.put((String) pair.first, (String) pair.second);
                items.add((String) pair.first);
            }

            // An empty request adds no batch, so loadProducts reports success with an empty list
            // without contacting the server.
            if (items.size() > 0) {
                this.batches.add(items);
            }
        }

        public final void loadProducts(BillingCallback<List<SkuProduct>> billingCallback) {
            // The callback must be stored before the request is sent, because onSkuDetailsResult
            // reports through it.
            this.callback = billingCallback;
            // poll removes the batch, so a second call on the same loader sends no request and
            // returns the products gathered so far.
            List<String> batch = (List<String>) this.batches.poll();
            if (batch != null) {
                final ProductsRequest productsRequest = ProductsRequest.newBuilder()
                        .setProductIds(batch)
                        .setAppId(MRGSApplication.getInstance().getAppId())
                        .build();
                this.billingClient.loadProducts(productsRequest, this);
                return;
            }
            billingCallback.onSuccess(this.products);
        }

        /**
         * On code 0 each returned detail becomes a SkuProduct carrying the payload requested for
         * its ID (null if the ID was not requested); a null list still counts as success with no
         * products. The store title is saved in the outer instance for later purchase requests.
         */
        public final void onSkuDetailsResult(BillingResponse result, String title, List<ProductDetailsJson> products) {
            if (result.getCode() == 0) {
                if (products != null) {
                    for (ProductDetailsJson details : products) {
                        SkuProduct skuProduct = SkuProduct.create(details);
                        skuProduct.developerPayload = (String) this.payloads.get(details.getProductId());
                        this.products.add(skuProduct);
                    }
                }
                MRGSLog.d("Loading skuDetails OK. Result: title - " + title + " products - " + products);
                MyGamesInnerBilling.this.storeTitle = title;
                this.callback.onSuccess(this.products);
                return;
            }
            // Any non-zero code becomes my-games error code 1, with the server's code kept only in
            // the text: code 5 gives "Error loading skuDetails. Response code: 5".
            String errorText = "Error loading skuDetails. Response code: " + result.getCode();
            MRGSLog.error(errorText);
            this.callback.onError(MRGSBillingError.createMyGamesError(1, errorText));
        }
    }


}
