/*
 * Adapts the Amazon Appstore purchasing service to the MRGS billing interface. It forwards
 * product, purchase and restore requests to PurchasingService, receives the results through the
 * PurchasingListener callbacks, and reports them to the optional delegate on the UI thread.
 * Successful purchases and restored receipts are sent to the MRGS server for a BankCheckReceipt
 * check, or accepted locally in sandbox mode. The server's answer arrives through onEvent or
 * onError, which confirm fulfillment to Amazon and deliver the stored result or an error. A
 * restore is a purchase-updates request followed by a product-data request, and the two share the
 * receipts map, the restoring flag and restoreRequestId.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.util.Log;

import com.amazon.device.drm.LicensingService;
import com.amazon.device.drm.model.AppstoreSDKModes;
import com.amazon.device.drm.model.LicenseResponse;
import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnosticInfo;
import games.my.mrgs.billing.internal.BillingEventListener;
import games.my.mrgs.billing.internal.DeveloperPayloadStore;
import games.my.mrgs.billing.internal.PurchaseLog;
import games.my.mrgs.billing.internal.TransactionStorage;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSSharedPreferences;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

final class AmazonBilling extends MRGSBilling implements PurchasingListener, BillingEventListener {
    private static final String TAG = "AmazonBilling ";
    private final static long CACHE_TIMEOUT_MS = TimeUnit.MINUTES.toMillis(5);
    /**
     * Records transaction ids per MRGS user for non-consumable items once the server has confirmed
     * them; onPurchaseResponse skips server verification for a transaction already recorded here.
     */
    private final TransactionStorage purchaseHistory = new TransactionStorage();
    /**
     * Receipt ids that have been sent for verification and not yet answered. verifyOnServer
     * ignores ids already listed, so a receipt is not sent twice while its check is in flight.
     * onEvent and onError remove the id, or clear the whole list when the answer carries no usable
     * receipt id.
     */
    private final List<String> processedReceipts = Collections.synchronizedList(new ArrayList<>());
    /**
     * Maps receipt id to PendingReceipt for the restore in progress; it is filled by
     * onPurchaseUpdatesResponse. It is a raw map, so its values are cast to PendingReceipt where
     * they are read.
     */
    private final ConcurrentHashMap receipts = new ConcurrentHashMap();
    /**
     * Maps the RequestId returned by PurchasingService.purchase to the product being bought, so a
     * failed purchase response can name its product. The entry is removed once the response
     * arrives, whatever its status.
     */
    private final ConcurrentHashMap pendingPurchases = new ConcurrentHashMap();
    private final DeveloperPayloadStore developerPayloads = new DeveloperPayloadStore();
    private Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * When autoRestore is true, every delivered products response starts a restore. sandbox stays
     * false until the license callback reports SANDBOX mode, so until then purchases are verified
     * on the server.
     */
    private boolean autoRestore, sandbox = false;
    /**
     * Id of the product-data request issued during a restore. onProductDataResponse sends a
     * response with this id to handleRestoreResponse instead of the product listeners.
     */
    private RequestId restoreRequestId;
    /**
     * Time of the last successful product fetch; requestProductsInfo answers from the cache only
     * within CACHE_TIMEOUT_MS of it.
     */
    private long lastFetchTime = 0;
    /**
     * True from restoreTransaction until the restore ends; a second restoreTransaction call
     * returns early while it is set.
     */
    private volatile boolean restoring;
    /**
     * Holds only the latest purchase event awaiting server confirmation; onEvent posts it when the
     * server accepts a receipt.
     */
    private Optional<MRGSBillingEntities.MRGSBankPurchaseResult> pendingResult = Optional.empty();
    /**
     * Loaded products keyed by SKU, holding PlaceholderProduct values. Purchases and restores only
     * work for SKUs present here.
     */
    private final ConcurrentHashMap productsCache = new ConcurrentHashMap();

    /**
     * Registers this object for all purchasing callbacks and starts a license check whose answer
     * sets the sandbox flag.
     */
    private AmazonBilling(Context applicationContext) {
        PurchasingService.registerListener(applicationContext, this);
        LicensingService.verifyLicense(applicationContext, response -> onLicenseResponse(response));
    }

    private void onLicenseResponse(LicenseResponse response) {
        final String appstoreSDKMode = LicensingService.getAppstoreSDKMode();
        sandbox = AppstoreSDKModes.SANDBOX.name().equals(appstoreSDKMode);
    }

    /**
     * Pairs a restored receipt with the user data of the response that carried it, with the SKU
     * copied out for matching against product data.
     */
    private static final class PendingReceipt {
        final String sku;
        final Receipt receipt;
        final UserData userData;

        PendingReceipt(Receipt receipt, UserData userData) {
            this.sku = receipt.getSku();
            this.receipt = receipt;
            this.userData = userData;
        }
    }

    private void postProductsError(ProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> notifyProductsError(response));
    }

    private void postRestoreCompleted() {
        MRGSThreadUtil.runOnUiThread(() -> notifyRestoreCompleted());
    }

    private void notifyRestoreCompleted() {
        if (delegate.isPresent()) {
            delegate.get().onTransactionsRestoreCompleted();
        }
    }

    /**
     * Builds the instance with the application context, so the registered listener is not tied to
     * any activity.
     */
    public static AmazonBilling create() {
        return new AmazonBilling(MRGService.getAppContext());
    }

    @Override
    public String getBillingName() {
        return "amazon";
    }

    @Override
    public void autoRestoreTransactions(boolean enable) {
        MRGSLog.d("a" + " autoRestoreTransactions is " + (enable ? "enabled" : "disabled"));
        autoRestore = enable;
    }

    @Override
    public void buyItem(String productId) {
        MRGSLog.function();
        buyItem(productId, null);
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        return new ArrayList<>(productsCache.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        if (productId != null && productId.length() != 0 && productsCache.containsKey(productId)) {
            return (MRGSBillingProduct) productsCache.get(productId);
        } else {
            return null;
        }
    }

    @Override
    public void isBillingAvailable(Context context, MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            boolean result = isBillingAvailable(context);
            callback.onAvailable(result);
        }
    }

    /**
     * Only checks that the Amazon IAP class can be loaded; the context is unused and the store
     * itself is not queried.
     */
    @Override
    public boolean isBillingAvailable(Context context) {
        try {
            Class.forName("com.amazon.device.iap.PurchasingService");
            return true;
        } catch (ClassNotFoundException exception) {
            return false;
        }
    }

    /**
     * Routes product data to one of two flows. A response to the restore's request goes to
     * handleRestoreResponse. Any other response refreshes the product cache and is sent to the
     * delegate as a products response or a products error.
     */
    @Override
    public void onProductDataResponse(ProductDataResponse response) {
        if (response.getRequestId().equals(restoreRequestId)) {
            handleRestoreResponse(response);
        } else {
            switch (response.getRequestStatus()) {
                case SUCCESSFUL:
                    final Map<String, Product> productData = response.getProductData();
                    final ArrayList<MRGSBillingProduct> products = new ArrayList<>(productData.size());
                    for (final Product p : productData.values()) {
                        final PlaceholderProduct item = toProductInfo(p);
                        products.add(item);
                        MRGSLog.function();
                        MRGSLog.d("add item sku: " + item.sku + "; item: " + item);
                        productsCache.put(item.sku, item);
                        MRGSLog.d("size: " + productsCache.size());
                    }

                    // A null unavailable-SKU set is replaced by an empty one, so ProductsResponse
                    // always gets a collection to copy.
                    final Set<String> unavailableSkus = (response.getUnavailableSkus() != null)
                            ? response.getUnavailableSkus() : new HashSet<>();

                    // Set only on success, so a failed fetch does not extend the cache's lifetime.
                    lastFetchTime = System.currentTimeMillis();
                    postProductsResponse(new ProductsResponse(products, unavailableSkus));
                    break;
                default:
                    // Error code 3 carries the ordinal of the failed status in its text.
                    MRGSBillingError error = MRGSBillingError.createMrgsError(
                            3,
                            "Amazon just return failed status: " + response.getRequestStatus().ordinal()
                    );
                    postProductsError(new ProductsResponse(error));
                    break;
            }
        }
    }

    /**
     * On success, the receipt is tied to the current user, and the result is either delivered at
     * once or sent to the server for checking. On any other status, an error is reported with the
     * product found by request id.
     */
    @Override
    public void onPurchaseResponse(PurchaseResponse response) {
        final MRGSBillingError error;

        if (response.getRequestStatus() == PurchaseResponse.RequestStatus.SUCCESSFUL) {
            MRGSLog.function();
            Receipt receipt = response.getReceipt();
            // Storing receipt id to user id lets a later restore verify the receipt under the user
            // who bought it. onEvent and onError remove the entry.
            SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
            String userId = MRGSUsers.getInstance().getCurrentUserId();
            editor.putString(receipt.getReceiptId(), userId);
            editor.apply();
            final String productId = response.getReceipt().getSku();
            // The product must already be in the cache through requestProductsInfo; otherwise the
            // purchase is reported as failed with no product.
            final PlaceholderProduct item = (PlaceholderProduct) getProductInfo(productId);

            if (item != null) {
                final String developerPayload = developerPayloads.getDeveloperPayload(productId).orElse("");
                final PurchaseDetails details = PurchaseDetails.fromPurchaseResponse(response);
                item.transactionId = details.getTransactionId();
                item.originalJson = details.getRawPurchaseResult();
                final PurchaseEvent purchaseEvent = new PurchaseEvent(productId, item, details, developerPayload);

                // A transaction already recorded for the current user (empty id when none is
                // known) is delivered without another server check. Otherwise the event waits in
                // pendingResult until onEvent.
                if (purchaseHistory.hasTransaction(details.getTransactionId(), MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""))) {
                    postPurchaseResult(Optional.of(purchaseEvent));
                } else {
                    pendingResult = Optional.of(purchaseEvent);
                    verifyOnServer(item, response.getReceipt(), response.getUserData(), MRGSUsers.getInstance().getCurrentUserId(), developerPayload);
                }
            } else {
                reportPurchaseError(
                        MRGSBillingError.createMrgsError(
                                3,
                                "[Billing] MRGSPurchaseItem not found by sku: " + productId
                        ),
                        null
                );
            }
        } else {
            // Failures come from the request id that startPurchase stored. ALREADY_PURCHASED gets
            // code 1, and every other status gets code 3.
            final MRGSBillingProduct item = (MRGSBillingProduct) pendingPurchases.get(response.getRequestId());

            switch (response.getRequestStatus()) {
                case ALREADY_PURCHASED:
                    error = MRGSBillingError.createMrgsError(
                            1,
                            "[Billing] Already purchased");
                    break;
                case INVALID_SKU:
                    error = MRGSBillingError.createMrgsError(
                            3,
                            "[Billing] Invalid sku");
                    break;
                case NOT_SUPPORTED:
                    error = MRGSBillingError.createMrgsError(
                            3,
                            "[Billing] Not supported");
                    break;
                case FAILED:
                    error = MRGSBillingError.createMrgsError(
                            3,
                            "[Billing] Failed");
                    break;
                default:
                    error = MRGSBillingError.createMrgsError(
                            3,
                            "[Billing] Unknown error");
            }

            reportPurchaseError(error, item);
        }

        pendingPurchases.remove(response.getRequestId());
    }

    @Override
    public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
        if (response.getRequestStatus() == PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL) {
            for (final Receipt r : response.getReceipts()) {
                receipts.put(r.getReceiptId(), new PendingReceipt(r, response.getUserData()));
            }
        } else {
            MRGSLog.d("restoreTransaction failed: status" + response.getRequestStatus().ordinal());
        }

        if (receipts.isEmpty()) {
            MRGSLog.d("restoreTransaction list is empty");
            restoreRequestId = null;
            restoring = false;
            postRestoreCompleted();
        } else {
            final Set<String> skuSet = new HashSet<>();
            for (final PendingReceipt r : (Collection<PendingReceipt>) receipts.values()) {
                skuSet.add(r.sku);
            }
            restoreRequestId = PurchasingService.getProductData(skuSet);
        }
    }

    @Override
    public void onUserDataResponse(UserDataResponse userDataResponse) {
        Log.w(TAG, "PurchasingListener.onUserDataResponse not implemented");
    }

    /**
     * Opens a fixed Amazon memberships page with ACTION_VIEW; the activity must be non-null.
     */
    @Override
    public void openSubscriptionManager(Activity activity) {
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse("https://www.amazon.com/yourmembershipsandsubscriptions"));
        activity.startActivity(i);
    }

    /**
     * Only the first element of each request pair is used as a SKU. An empty or null request is
     * reported as products error 3.
     */
    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest request) {
        MRGSLog.function();

        if (request != null && !request.isEmpty()) {
            final HashSet<String> skuSet = new HashSet<>();

            for (MRGSPair<String, String> pair : request.getItems()) {
                skuSet.add(pair.first);
            }

            MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markLoadProductsCalled();

            // The cache answers only when it is non-empty, younger than five minutes and holds
            // every requested SKU. Example: a fetch at minute 0 followed by a request for cached A
            // and B at minute 4 is served from the cache; the same request at minute 6 goes to
            // Amazon. The cached answer lists all cached products, not just those requested, and
            // no invalid items.
            if (!productsCache.isEmpty() && (System.currentTimeMillis() <= lastFetchTime + CACHE_TIMEOUT_MS)) {
                boolean isRefreshNeeded = false;
                for (String sku : skuSet) {
                    if (!productsCache.containsKey(sku)) {
                        isRefreshNeeded = true;
                        break;
                    }
                }
                if (isRefreshNeeded) {
                    // This request id is not stored, so its response takes the normal product path
                    // in onProductDataResponse.
                    PurchasingService.getProductData(skuSet);
                    return;
                } else {
                    final ArrayList<MRGSBillingProduct> item = new ArrayList<>(productsCache.values());
                    final List<String> invalidItems = Collections.emptyList();
                    postProductsResponse(new ProductsResponse(item, invalidItems));
                    return;
                }
            }

            PurchasingService.getProductData(skuSet);
        } else {
            MRGSBillingError error = MRGSBillingError.createMrgsError(
                    3,
                    "productsRequest with empty products"
            );
            postProductsError(new ProductsResponse(error));
        }
    }

    /**
     * Needs loaded products, because restored receipts are matched against product data; with an
     * empty cache it returns without posting completion. Clearing receipts before the request
     * keeps an earlier restore's receipts out of this one.
     */
    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markRestoreTransactionsCalled();

        if (productsCache.isEmpty()) {
            MRGSLog.d("restoreTransaction called but products list is empty");
            return;
        }

        if (restoring) {
            MRGSLog.d("restoreTransaction is already running");
            return;
        }

        restoring = true;

        receipts.clear();
        PurchasingService.getPurchaseUpdates(true);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        MRGSLog.function();
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void redeemPromoCode(String promoCode) {
    }

    private void notifyProductsError(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsError(response);
        }
    }

    private void postProductsResponse(ProductsResponse response) {
        MRGSThreadUtil.runOnUiThread(() -> notifyProductsResponse(response));
    }

    /**
     * A null product id is reported as error 3 with no product; otherwise the id and payload
     * become a purchase request.
     */
    @Override
    public void buyItem(String productId, String developerPayload) {
        MRGSLog.function();

        if (productId != null) {
            startPurchase(new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload));
        } else {
            reportPurchaseError(MRGSBillingError.createMrgsError(3, "Sku can not be null"), null);
        }
    }

    /**
     * With autoRestore, each products response starts a restore; restoreTransaction returns early
     * if one is already running. The restore's own product request goes to handleRestoreResponse,
     * not here, so it does not start another restore.
     */
    private void notifyProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse response) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveProductsResponse(response);
        }

        if (autoRestore) {
            restoreTransaction();
        }
    }

    /**
     * After delivery, a running restore with no receipts left is marked finished and completion is
     * posted.
     */
    private void notifyPurchaseSuccess(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveSuccessfulPurchase(result);
        }

        if (restoring && receipts.isEmpty()) {
            restoring = false;
            postRestoreCompleted();
        }
    }

    /**
     * Checks run in order, and the first that fails is reported: product cached, current activity
     * present, MRGS user known, payload at most 255 bytes. An unknown SKU is reported with a
     * placeholder holding only the id. The activity is checked but not passed to Amazon.
     */
    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();

        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class).markBuyItemCalled();
        Activity currentActivity = MRGService.getInstance().getCurrentActivity();
        final MRGSBillingProduct product = getProductInfo(request.getProductId());

        if (product == null) {
            reportPurchaseError(MRGSBillingError.createMrgsError(3,
                    "Invalid SKU: " + request.getProductId()), new PlaceholderProduct(request.getProductId()));
            return;
        }

        if (currentActivity == null) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1,
                    "[MRGS] BuyItem: activity is null"), product);
            return;
        }

        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            reportPurchaseError(MRGSBillingError.createUserUnknownError(), product);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse(null);
        // The limit counts bytes in the platform default charset (UTF-8 on Android). Example: 200
        // Cyrillic letters take 400 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            reportPurchaseError(MRGSBillingError.createMrgsError(1,
                    "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)"), product);
            return;
        }

        // The payload is keyed by product id, so it is read back later when the purchase result or
        // error for that product is built.
        developerPayloads.putDeveloperPayload(request.getProductId(), developerPayload);

        BillingMetrics.onPurchaseStarted();
        RequestId requestId = PurchasingService.purchase(product.getSku());
        pendingPurchases.put(requestId, product);
    }

    /**
     * restoreRequestId is cleared first, so later product responses take the normal path. On
     * success, matching runs on a background thread. On failure, the collected receipts are
     * dropped and the restore ends without posting completion.
     */
    private void handleRestoreResponse(ProductDataResponse response) {
        restoreRequestId = null;

        if (response.getRequestStatus() == ProductDataResponse.RequestStatus.SUCCESSFUL) {
            MRGSThreadUtil.invokeInBackground(() -> processRestoredProducts(response));
        } else {
            MRGSLog.d("arestoreTransaction failed: status" + response.getRequestStatus().ordinal());
            receipts.clear();
            restoring = false;
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request != null) {
            startPurchase(request);
        } else {
            reportPurchaseError(MRGSBillingError.createMrgsError(3, "MRGSBankPurchaseRequest can not be null"), null);
        }
    }

    /**
     * Accepts a null item; the event then has an empty SKU and the payload is looked up with a
     * null key. The failure is posted to the UI thread.
     */
    private void reportPurchaseError(MRGSBillingError error, MRGSBillingProduct item) {
        MRGSLog.function(true);

        PurchaseLog.logProduct("requestFail", "Answer from server " + error.getErrorText(), item);
        final String sku = (item != null) ? item.getSku() : "";
        PurchaseDetails details = PurchaseDetailsFactory.fromProduct(item);
        final Optional<String> developerPayload = developerPayloads.getDeveloperPayload((item != null) ? item.getSku() : null);
        postPurchaseFailure(new PurchaseEvent(sku, item, details, error, developerPayload.orElse("")));
    }

    /**
     * An empty result posts nothing.
     */
    private void postPurchaseResult(Optional<MRGSBillingEntities.MRGSBankPurchaseResult> response) {
        if (!response.isPresent()) {
            return;
        }

        final MRGSBillingEntities.MRGSBankPurchaseResult result = response.get();
        MRGSThreadUtil.runOnUiThread(() -> notifyPurchaseSuccess(result));
    }

    private void postPurchaseFailure(PurchaseEvent answer) {
        MRGSThreadUtil.runOnUiThread(() -> notifyPurchaseFailure(answer));
    }

    private void notifyPurchaseFailure(MRGSBillingEntities.MRGSBankPurchaseResult result) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveFailedPurchase(result);
        }

        if (restoring && receipts.isEmpty()) {
            restoring = false;
            postRestoreCompleted();
        }
    }

    /**
     * Runs on a background thread. Each product is matched by SKU against the collected receipts.
     * A copy of the values is iterated because unmatched receipts are removed during the loop. A
     * receipt with no stored user id is dropped; any other receipt is verified under the stored
     * user.
     */
    private void processRestoredProducts(ProductDataResponse response) {
        for (final Product p : response.getProductData().values()) {
            final PlaceholderProduct item = toProductInfo(p);

            for (final PendingReceipt r : new ArrayList<PendingReceipt>(receipts.values())) {
                if (item.sku.equals(r.sku)) {
                    final Receipt receipt = r.receipt;
                    SharedPreferences preferences = MRGService.getAppContext().getSharedPreferences("amazon.receipt.preferences", Context.MODE_PRIVATE);
                    String userId = preferences.getString(receipt.getReceiptId(), "");

                    if (userId.length() > 0) {
                        final String developerPayload = developerPayloads.getDeveloperPayload(item.sku).orElse("");
                        verifyOnServer(item, r.receipt, r.userData, userId, developerPayload);
                    } else {
                        MRGSLog.d("a".concat("no user was found for this receipt"));
                        receipts.remove(r.receipt.getReceiptId());
                    }
                }
            }
        }
    }

    /**
     * Builds the BankCheckReceipt request. The GET part holds the action and SKU. The POST part
     * holds the receipt id as transactionId, the Amazon user id, the MRGS user id, product
     * details, the sandbox flag and the payload. SENDING_PARAMS asks for an immediate secure send.
     * The receipt is marked processed before sending, so repeated calls for it do nothing until
     * onEvent or onError answers.
     */
    private void verifyOnServer(PlaceholderProduct item, Receipt receipt, UserData userData, String userId, String developerPayload) {
        if (!processedReceipts.contains(receipt.getReceiptId())) {
            PurchaseLog.logInfo(TAG, "verify purchase on server");
            MRGSMap productData = new MRGSMap();
            productData.put("localizedDescription", item.description);
            productData.put("localizedTitle", item.title);
            productData.put("price", item.price);
            productData.put("productIdentifier", item.sku);
            productData.put("type", item.type);
            MRGSMap billingParams = new MRGSMap();
            MRGSMap common = new MRGSMap();
            common.put("action", "BankCheckReceipt");
            common.put("sq", item.sku);
            billingParams.put("GET", common);
            MRGSMap post = new MRGSMap();
            post.put("transactionIdentifier", item.sku);
            post.put("transactionId", receipt.getReceiptId());
            post.put("transactionUser", userData.getUserId());
            post.put("product", productData);
            post.put("platform", "Android");
            post.put("billing", "amazon");
            post.put("userId", userId);
            post.put("sandbox", sandbox);
            post.put("developerPayload", developerPayload);
            billingParams.put("POST", post);
            MRGSMap sending = new MRGSMap();
            sending.put("SEND_NOW", true);
            sending.put("SECURE", true);
            billingParams.put("SENDING_PARAMS", sending);
            MRGSLog.vp("billing params2Send = " + billingParams);
            processedReceipts.add(receipt.getReceiptId());
            // In sandbox mode the server check is skipped and the purchase is treated as verified
            if (sandbox) {
                onEvent("[SANDBOX_MODE] Everything is OK", item.sku, billingParams);
            } else {
                MRGSTransferManager.addToSendingBuffer(billingParams);
            }
        }
    }

    //Transfer listener
    @Override
    public void onEvent(String status, String productId, MRGSMap params) {
        // Called with the map that verifyOnServer built, so the receipt id is read back from
        // POST/transactionId. On success it confirms fulfillment to Amazon, drops the receipt's
        // user mapping and processed mark, and records non-consumables under the item's
        // transactionId set by onPurchaseResponse. It then posts the event held in pendingResult.
        PurchaseLog.logInfo(TAG, "request success for item: " + productId);
        PurchaseLog.getInstance().flush();
        Object objectId = params.getFromPath("POST", "transactionId");
        final String receiptId = (objectId != null) ? objectId.toString() : null;

        if (receiptId != null) {
            PurchasingService.notifyFulfillment(receiptId, FulfillmentResult.FULFILLED);
            SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
            editor.remove(receiptId);
            editor.apply();
            processedReceipts.remove(receiptId);

            PlaceholderProduct item = (PlaceholderProduct) getProductInfo(productId);

            if (item != null && !item.type.equals("cons")) {
                purchaseHistory.saveTransaction(item.transactionId, MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
            }
            postPurchaseResult(pendingResult);
        } else {
            // With no receipt id, every processed mark is cleared so any receipt can be sent
            // again, and error 3 is reported.
            processedReceipts.clear();
            reportPurchaseError(MRGSBillingError.createMrgsError(3, "Unknown receiptId"), getProductInfo(productId));
        }
    }

    /**
     * A message starting with "[SrvAns]" together with a known receipt id releases only that
     * receipt's mapping and processed mark; any other failure clears all processed marks.
     * errorMessage must be non-null. The item's transactionId is set to the receipt id before the
     * error is reported.
     */
    @Override
    public void onError(int errorCode, String errorMessage, String productId, MRGSMap params) {
        PurchaseLog.logInfo(TAG, "request fail for item: " + productId);
        Object objectId = (params != null) ? params.getFromPath("POST", "transactionId") : null;
        String receiptId = null;
        if (objectId != null) {
            receiptId = objectId.toString();
        }

        if (errorMessage.startsWith("[SrvAns]") && receiptId != null) {
            SharedPreferences.Editor editor = MRGSSharedPreferences.newInstance("amazon.receipt.preferences").edit();
            editor.remove(receiptId);
            editor.apply();
            processedReceipts.remove(receiptId);
        } else {
            processedReceipts.clear();
        }

        PurchaseLog.getInstance().sendReport(errorMessage);
        PlaceholderProduct item = (PlaceholderProduct) getProductInfo(productId);

        if (item != null) {
            item.transactionId = receiptId;
        }

        reportPurchaseError(MRGSBillingError.createMrgsError(errorCode, errorMessage), item);
    }

    /**
     * Converts Amazon product data into a cached product. The type codes are "cons", "noncons",
     * "subs" or "Unknown", and onEvent skips purchase history for "cons". transactionId and
     * originalJson are left unset until a purchase fills them.
     */
    private static PlaceholderProduct toProductInfo(Product p) {
        PlaceholderProduct item = new PlaceholderProduct();
        item.sku = p.getSku();
        item.price = p.getPrice();
        item.title = p.getTitle();

        switch (p.getProductType()) {
            case CONSUMABLE:
                item.type = "cons";
                break;
            case ENTITLED:
                item.type = "noncons";
                break;
            case SUBSCRIPTION:
                item.type = "subs";
                break;
            default:
                item.type = "Unknown";
        }
        item.description = p.getDescription();
        return item;
    }
}
