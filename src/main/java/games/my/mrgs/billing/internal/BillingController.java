/*
 * Wraps the Play Billing client behind the shared billing base class: it connects to the billing
 * service only when needed, holds back work until the connection is ready, launches purchase
 * flows, and turns each result into a base-class callback such as onPurchaseFailed,
 * onPurchaseCanceled, onPurchasePending or onPurchaseSuccess. Work that needs a connection goes
 * through runWhenReady, which either posts it to the UI thread at once or queues it and starts a
 * connection; onBillingSetupFinished then runs the queue whether setup succeeded or not. A
 * purchase moves through prepareBillingFlow, launchBillingFlow, onPurchasesUpdated and
 * processPurchases to validateTransaction, and completePurchase later consumes or acknowledges it.
 * purchaseIds links each product ID to the user who started the purchase, so later transactions
 * can carry that user.
 */
package games.my.mrgs.billing.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.BillingMetrics;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseRequest;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.billing.PlaceholderProduct;
import games.my.mrgs.internal.MRGSMobTrackingDispatcher;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.api.HttpRequest;
import games.my.mrgs.internal.api.MediaType;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BillingController extends AbstractGoogleBilling implements PurchasesUpdatedListener, BillingClientStateListener {

    /**
     * With a single thread, connection attempts started by connectToService run one after another
     * and never on the caller's thread.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Built once with this object as its listener, so every purchase update arrives in
     * onPurchasesUpdated and every connection result arrives in onBillingSetupFinished.
     */
    final BillingClient billingClient;

    /**
     * Set only from a setup result and cleared on disconnect; isBillingAvailable also asks the
     * client, so both must agree before work runs directly.
     */
    private boolean serviceConnected;
    /**
     * True from the moment connectToService starts an attempt until setup finishes or the service
     * disconnects; it stops a second attempt from starting while one is in flight.
     */
    private boolean connecting;
    /**
     * Maps a product ID to the user ID that started its purchase; prepareBillingFlow writes it,
     * and transactions and validation requests read it back.
     */
    final DeveloperPayloadStore purchaseIds = new DeveloperPayloadStore();

    // Last launched purchase request, read back in onPurchasesUpdated
    volatile PurchaseContext<BillingProduct> pendingRequest = null;

    /**
     * Actions waiting for a connection; a concurrent queue because callers add to it while the
     * connection callback drains it.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingRunnables = new ConcurrentLinkedQueue<>();

    /**
     * Does not connect; the first call that goes through runWhenReady starts the connection.
     */
    public BillingController(Context context) {
        Preconditions.checkNotNull(context, "Context cannot be null.");

        billingClient = BillingClient.newBuilder(context)
                .enablePendingPurchases()
                .setListener(this)
                .build();
    }

    /**
     * Runs in the background. Consumables ("cons") are consumed so they can be bought again, and
     * everything else is acknowledged; both paths end in onPurchaseSuccess or onPurchaseFailed.
     */
    @Override
    public final void completePurchase(MRGSBillingProduct billingProduct,
                                       BaseTransaction transaction) {
        final BillingProduct product = (BillingProduct) billingProduct;
        final PlayTransaction purchase = (PlayTransaction) transaction;

        // Consumables are consumed, everything else is acknowledged
        if (product.getType().equals("cons")) {
            consumeInBackground(purchase, product);
        } else {
            acknowledgeInBackground(purchase, product);
        }
    }

    /**
     * Builds the JSON POST that sends a purchase to the payments host: one entry per product ID in
     * the purchase, enriched from the product cache, plus device, user, receipt and timing fields.
     * JSON or device lookups can throw, and the exception passes to the caller.
     */
    @Override
    public final HttpRequest createValidationRequest(MRGSBillingProduct billingProduct,
                                                     BaseTransaction transaction) throws Exception {
        final BillingProduct product = (BillingProduct) billingProduct;
        final PlayTransaction purchase = (PlayTransaction) transaction;

        final JSONArray productParams = new JSONArray();
        for (String sku : purchase.getProducts()) {
            final JSONObject productParam = new JSONObject();
            productParam.put("productId", sku);
            // Get additional details about a product from cache
            BillingProduct cachedProduct = (BillingProduct) getProduct(sku);
            // Products missing from the cache are sent with productId alone, with no title or
            // price.
            if (cachedProduct != null) {
                productParam.put("title", cachedProduct.getTitle());
                // Price is not sent for subscriptions
                if (!product.getType().equals("subs")) {
                    try {
                        // Currency specific price in micro-units.
                        double price = Double.parseDouble(cachedProduct.getPriceMicros()) * 0.000001d;
                        productParam.put("price", price);
                        productParam.put("currency", cachedProduct.getCurrency());
                    } catch (Exception ex) {
                        // If priceMicros does not parse, the formatted price string is sent
                        // instead and no currency is added.
                        productParam.put("price", cachedProduct.getPrice());
                    }
                }
            }

            productParams.put(productParam);
        }

        final JSONObject device = new JSONObject();
        device.put("deviceId", DeviceUtils.getDeviceIdBlocking());
        device.put("country", MRGSDevice.getInstance().getCountry());

        // Advertising and vendor IDs are added only when they exist, so the server must accept a
        // device object without them.
        if (DeviceUtils.hasAdvertisingId()) {
            device.put("idfa", DeviceUtils.getAdvertisingId());
        }
        if (DeviceUtils.hasVendorId()) {
            device.put("idfv", DeviceUtils.getVendorId());
        }

        final JSONObject user = new JSONObject();
        // For consumables, the user recorded when the purchase started wins over whoever is signed
        // in now. The current user, or "" when nobody is signed in, is used only if no user was
        // recorded for this product ID.
        if (product.getType().equals("cons")) {
            String alternativeUserId = MRGSUsers.getInstance().getCurrentUserIdOptional().orElse("");
            user.put("userId", purchaseIds.getPayloadUserId(product.getSku())
                    .orElse(alternativeUserId));
        } else {
            user.put("userId", MRGSUsers.getInstance().getCurrentUserIdOptional().orElse(""));
        }

        // The receipt is a JSON string that holds the store signature together with the raw
        // purchase data.
        final MRGSMap purchaseData = new MRGSMap()
                .addObject("signature", purchase.getSignature())
                .addObject("data", purchase.getRawPurchaseResult());
        final String transactionReceipt = MRGSJson.stringWithMap(purchaseData);

        final JSONObject body = new JSONObject();
        body.put("productParams", productParams);
        body.put("device", device);
        body.put("user", user);

        // Purchase time is in milliseconds; integer division turns it into seconds, so 12345678
        // becomes 12345.
        body.put("createTime", purchase.getPurchaseTime() / 1000);
        body.put("transactionId", purchase.getTransactionId());
        body.put("developerPayload", purchase.getDeveloperPayload());
        body.put("transactionReceipt", transactionReceipt);
        body.put("isSubscription", product.getType().equals("subs"));
        if (DeviceUtils.hasAppsFlyerId()) {
            body.put("appsflyerId", DeviceUtils.getAppsFlyerId());
        }

        final String appId = MRGSApplication.getInstance().getAppId();
        // The cast assumes the service instance is the internal implementation, which exposes the
        // host that builds the payments URL for this app ID.
        final String url = ((MRGServiceImpl) MRGService.getInstance()).getHost().paymentsGoogle(appId);
        return new HttpRequest.Builder()
                .url(url)
                .post(HttpRequest.Body
                        .create(MediaType.APPLICATION_JSON, body.toString()))
                .build();
    }

    /**
     * Waits for a connection, then queries purchases on a background thread.
     */
    @Override
    public final void startRestore() {
        runWhenReady(this::queryProductsInBackground);
    }

    @Override
    public final boolean isBillingAvailable(Context context) {
        return isBillingAvailable();
    }

    /**
     * Clears both flags so connectToService can start a fresh attempt. It reconnects at once only
     * while the app is active; otherwise the next runWhenReady reconnects.
     */
    @Override
    public final void onBillingServiceDisconnected() {
        MRGSLog.d("MRGSBilling onBillingServiceDisconnected");
        connecting = false;
        serviceConnected = false;
        if (MRGService.getInstance().isAppActive()) {
            connectToService();
        }
    }

    @Override
    public final void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        // Only an OK response counts as connected; any other code leaves the service unavailable.
        serviceConnected = billingResult.getResponseCode() == BillingResponseCode.OK;

        if (!serviceConnected) {
            MRGSLog.d("MRGSBilling can not connect to billing service " + billingResult.getDebugMessage());
        } else {
            MRGSLog.d("MRGSBilling onBillingSetupFinished");
        }

        // Copies the queue and then empties it before running anything, so actions queued while
        // these run wait for the next setup.
        LinkedList<Runnable> runnables = new LinkedList<>(pendingRunnables);
        pendingRunnables.clear();

        // Queued actions run on the UI thread even when setup failed; each checks availability
        // again on its own path, so an availability callback reports false.
        while (!runnables.isEmpty()) {
            Runnable runnable = runnables.poll();
            MRGSThreadUtil.runOnUiThread(runnable);
        }
    }

    @Override
    public final void onPurchasesUpdated(BillingResult billingResult,
                                         List<Purchase> purchases) {
        if (purchases != null) {
            // Tracking gets every non-null purchase list, whatever the response code.
            MRGSMobTrackingDispatcher.dispatchPurchaseUpdated(billingResult.getResponseCode(),
                    new ArrayList<>(purchases));
        }

        // The purchase is successful.
        if (billingResult.getResponseCode() == BillingResponseCode.OK && purchases != null) {
            // Only an OK result with a purchase list counts as a purchase; OK with a null list
            // falls through to the error branch.
            BillingMetrics.onPurchased();
            handlePurchasesInBackground(purchases);
        }
        // The user has canceled purchase.
        else if (billingResult.getResponseCode() == BillingResponseCode.USER_CANCELED) {
            BillingMetrics.onPurchaseCanceled();
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    // Only the first product ID of each purchase is looked up. An uncached ID gets
                    // a placeholder, so the callback always receives a product.
                    final String productId = purchase.getProducts().get(0);
                    MRGSBillingProduct product = getProduct(productId);
                    if (product == null) {
                        product = new PlaceholderProduct(productId);
                    }
                    // The developer payload comes from the last launched request, so every
                    // purchase in the list gets the same value.
                    final String developerPayload = pendingRequest != null
                            ? pendingRequest.getDeveloperPayload() : null;
                    final PlayTransaction transaction = new PlayTransaction(purchase, developerPayload);
                    onPurchaseCanceled(product, transaction);
                }
            } else {
                // With no purchases to report, the cancel falls back to the last launched product,
                // or a placeholder named "unknown" if nothing was launched.
                final MRGSBillingProduct product = pendingRequest != null
                        ? pendingRequest.getProduct() : new PlaceholderProduct("unknown");
                onPurchaseCanceled(product, null);
            }
        }
        // Error
        else {
            BillingMetrics.onPurchaseFailed();
            final String code = "onPurchasesUpdated";
            final String debugMessage = billingResult.getDebugMessage();
            // If the debug message is empty and the code is 6, the message reads
            // "onPurchasesUpdated with responseCode: 6".
            String message = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? code + " with debugMessage: " + debugMessage
                    : code + " with responseCode: " + billingResult.getResponseCode();

            final MRGSBillingError error = MRGSBillingError.createGoogleError(billingResult.getResponseCode(), message);
            if (purchases != null && !purchases.isEmpty()) {
                for (Purchase purchase : purchases) {
                    final String productId = purchase.getProducts().get(0);
                    MRGSBillingProduct product = getProduct(productId);
                    if (product == null) {
                        product = new PlaceholderProduct(productId);
                    }
                    final String developerPayload = pendingRequest != null
                            ? pendingRequest.getDeveloperPayload() : null;
                    final PlayTransaction transaction = new PlayTransaction(purchase, developerPayload);
                    onPurchaseFailed(error, product, transaction);
                }
            } else {
                final MRGSBillingProduct product = pendingRequest != null
                        ? pendingRequest.getProduct() : new PlaceholderProduct("unknown");
                onPurchaseFailed(error, product, null);
            }
        }
    }

    /**
     * Opens the Play subscription page for this app's package with a plain view intent.
     */
    @Override
    public final void openSubscriptionManager(Activity activity) {
        final String format = "https://play.google.com/store/account/subscriptions?package=%s";
        final String url = String.format(format, activity.getPackageName());
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        activity.startActivity(intent);
    }

    /**
     * Does nothing when there is no current activity. The code is put into the URL as given,
     * without encoding.
     */
    @Override
    public final void redeemPromoCode(String code) {
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity != null) {
            final String url = "https://play.google.com/redeem?code=" + code;
            final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            activity.startActivity(intent);
        }
    }

    /**
     * Called on a background thread; the client reports through onConsumeResponse, which ignores
     * the returned token.
     */
    private void consumePurchase(PlayTransaction purchase, BillingProduct product) {
        final ConsumeParams consumeParams = ConsumeParams.newBuilder()
                .setPurchaseToken(purchase.getPurchaseToken())
                .build();

        billingClient.consumeAsync(consumeParams, (result, purchaseToken) ->
                onConsumeResponse(product, purchase, result, purchaseToken));
    }

    /**
     * When connected, the callback fires at once on the caller's thread. Otherwise the check is
     * queued, a connection starts, and the callback later fires on the UI thread. A null callback
     * still starts the connection.
     */
    @Override
    public final void isBillingAvailable(Context context, MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (isBillingAvailable()) {
            if (callback != null) {
                callback.onAvailable(isBillingAvailable());
            }
        } else {
            runWhenReady(() -> notifyAvailableOnUiThread(callback));
        }
    }

    /**
     * The raw set is passed on as pairs whose first element is the product ID, so callers must
     * pass MRGSPair<String, String> elements.
     */
    @Override
    public final void loadProducts(Set productsID) {
        runWhenReady(() -> queryProductDetailsFor(productsID));
    }

    /**
     * Changing a subscription requires the old subscription to be in the product cache. If it is
     * not, the purchase fails at once with error code 3 and no connection is made.
     */
    @Override
    public final void startPurchaseFlow(Activity activity, PurchaseContext purchaseContext) {
        final MRGSBankPurchaseRequest request = purchaseContext.getOriginalRequest();
        final String oldSubscriptionId = request.getOldSubscriptionId();

        if (MRGSStringUtils.isNotEmpty(oldSubscriptionId)) {
            final BillingProduct oldProduct = (BillingProduct) getProduct(oldSubscriptionId);
            if (oldProduct == null) {
                final String format = "Couldn't change subscription, cause: old subscription ('%s') wasn't loaded. " +
                        "Please load the product before to interact with it";
                final String errorMessage = String.format(format, oldSubscriptionId);
                final MRGSBillingError error = MRGSBillingError.createMrgsError(3, errorMessage);

                onPurchaseFailed(error, purchaseContext.getProduct(), null);
            } else {
                runWhenReady(new SubscriptionUpdateTask(this, oldProduct, purchaseContext, activity));
            }
        } else {
            prepareBillingFlow(activity, purchaseContext);
        }
    }

    /**
     * Builds billing parameters for a single product with its offer token, adds the account and
     * profile IDs, and launches the Play purchase screen.
     */
    private void launchBillingFlow(BillingProduct product, PurchaseContext context,
                                   Activity activity) {
        BillingFlowParams.ProductDetailsParams.Builder paramsBuilder = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product.getOriginalProduct())
                .setOfferToken(product.getOfferToken());

        BillingFlowParams.Builder billingFlowParamsBuilder;
        List<BillingFlowParams.ProductDetailsParams> productDetailsList =
                Collections.singletonList(paramsBuilder.build());
        billingFlowParamsBuilder = BillingFlowParams.newBuilder()
                .setProductDetailsParamsList(productDetailsList);

        String accountId = context.getUserId();
        final MRGSBankPurchaseRequest request = context.getOriginalRequest();
        final String obfuscatedAccountId = request.getObfuscatedAccountId();
        if (MRGSStringUtils.isEmpty(obfuscatedAccountId)) {
            accountId = MRGS.md5(accountId);
        } else {
            accountId = obfuscatedAccountId;
        }
        if (MRGSStringUtils.isNotEmpty(accountId)) {
            billingFlowParamsBuilder.setObfuscatedAccountId(accountId);
        }
        final String profileId = request.getObfuscatedProfileId();
        // A profile ID is added only alongside a non-empty account ID.
        if (MRGSStringUtils.isNotEmpty(accountId) && MRGSStringUtils.isNotEmpty(profileId)) {
            billingFlowParamsBuilder.setObfuscatedProfileId(profileId);
        }

        // Counted before launching, so failed launches are counted as started too.
        BillingMetrics.onPurchaseStarted();

        final BillingFlowParams params = billingFlowParamsBuilder.build();
        final BillingResult result = billingClient.launchBillingFlow(activity, params);
        if (result.getResponseCode() != BillingResponseCode.OK) {
            final String code = "launchBillingFlow";
            final String debugMessage = result.getDebugMessage();
            String message = MRGSStringUtils.isNotEmpty(debugMessage)
                    ? code + " with debugMessage: " + debugMessage
                    : code + " with responseCode: " + result.getResponseCode();
            final MRGSBillingError error = MRGSBillingError.createGoogleError(result.getResponseCode(), message);
            onPurchaseFailed(error, product, null);
        } else {
            // Set only after a successful launch and overwritten by the next one. It stays set
            // after the purchase ends, and the cancel and error branches read it.
            pendingRequest = context;
        }
    }

    /**
     * Single entry point for work that needs the client; it always runs that work on the UI
     * thread, either now or after setup.
     */
    private void runWhenReady(Runnable action) {
        if (isBillingAvailable()) {
            MRGSThreadUtil.runOnUiThread(action);
        } else {
            pendingRunnables.add(action);
            connectToService();
        }
    }

    private void connectToService() {
        MRGSLog.d("MRGSBilling connectToService: connected=" + serviceConnected + " connecting=" + connecting);
        // Starts an attempt only when not connected and none is in flight; repeated calls while
        // connecting only log.
        if (!serviceConnected && !connecting) {
            connecting = true;
            MRGSLog.d("MRGSBilling startConnection");
            executor.execute(this::startConnection);
        }
    }

    /**
     * A thrown exception becomes an ERROR result passed to onBillingSetupFinished, so connecting
     * resets and queued actions still run.
     */
    private void startConnection() {
        try {
            billingClient.startConnection(this);
        } catch (Exception e) {
            MRGSLog.error("MRGSBilling connection failed: " + e.getMessage(), e);

            String debugMessage = e.getMessage();
            // Exceptions with no message still get a readable debug text.
            if (MRGSStringUtils.isEmpty(debugMessage)) {
                debugMessage = "Couldn't make the billing connection";
            }

            BillingResult errorResult = BillingResult.newBuilder()
                    .setResponseCode(BillingResponseCode.ERROR)
                    .setDebugMessage(debugMessage)
                    .build();
            onBillingSetupFinished(errorResult);
        }
    }

    ///////////////////////////////////////////////////////////////////////////////
    ///
    ///  Restorer
    ///
    ////////////////////////////////////////////////////////////////////////////////

    private void queryAllProductDetails() {
        // Purchases of both in-app products and subscriptions are restored in a single pass.
        final List<String> productTypes = Arrays.asList(BillingClient.ProductType.INAPP, BillingClient.ProductType.SUBS);
        final PurchaseRestorer restorer = PurchaseRestorer.create(billingClient, productTypes);
        restorer.restorePurchases(this::handlePurchases);
    }

    /**
     * Moves the restore off the UI thread, where runWhenReady delivers it.
     */
    private void queryProductsInBackground() {
        MRGSThreadUtil.invokeInBackground(this::queryAllProductDetails);
    }

    /**
     * Tags each restored purchase with the user recorded for its first product ID, or "" if none
     * is recorded, then reports all of them in a single call.
     */
    private void handlePurchases(List<Purchase> list) {
        final ArrayList<BaseTransaction> transactions = new ArrayList<>();
        for (Purchase purchase : list) {
            final String sku = purchase.getProducts().get(0);
            final String userId = purchaseIds.getDeveloperPayload(sku).orElse("");
            final BaseTransaction transaction = new PlayTransaction(purchase, userId);
            transactions.add(transaction);
        }
        onTransactionsRestored(transactions);
    }

    ///////////////////////////////////////////////////////////////////////////////
    ///
    ///  Products
    ///
    ////////////////////////////////////////////////////////////////////////////////

    private void queryProductDetailsFor(Set<MRGSPair<String, String>> IDs) {
        // Reports found products and, separately, the requested IDs that did not come back; asking
        // for {a, b} and getting only a reports b as wrong.
        new ProductDetailsLoader(billingClient, IDs)
                .load(new BillingCallback<List<BillingProduct>>() {
                    @Override
                    public final void onSuccess(List<BillingProduct> response) {
                        final Set<String> foundProductIds = new HashSet<>();
                        for (BillingProduct product : response) {
                            foundProductIds.add(product.getSku());
                        }

                        List<String> wrongProductIds = new LinkedList<>();
                        for (MRGSPair<String, String> requestedID : IDs) {
                            if (!foundProductIds.contains(requestedID.first)) {
                                wrongProductIds.add(requestedID.first);
                            }
                        }

                        onProductsLoaded(response, wrongProductIds);
                    }

                    @Override
                    public final void onError(MRGSBillingError error) {
                        // A failed query reports only the error; no products are delivered.
                        onProductsInfoFailed(error);
                    }
                });
    }

    ///////////////////////////////////////////////////////////////////////////////
    ///
    ///  Purchase
    ///
    ////////////////////////////////////////////////////////////////////////////////

    private void prepareBillingFlow(Activity activity,
                                    PurchaseContext<BillingProduct> context) {
        // Records the buyer before launching, so the user ID is present when the purchase update
        // arrives; a later purchase of the same product ID overwrites it.
        final BillingProduct product = context.getProduct();
        final String sku = product.getSku();
        final String userId = context.getUserId();
        purchaseIds.putDeveloperPayload(sku, userId);

        runWhenReady(() -> launchBillingFlow(product, context, activity));
    }

    //////////////////////////////////////////////////////////////////////////////
    ///
    /// Check billing availability
    ///
    //////////////////////////////////////////////////////////////////////////////

    private boolean isBillingAvailable() {
        // Needs both the setup result and the client's own ready state; a client that dropped
        // silently counts as unavailable.
        boolean available = serviceConnected && billingClient.isReady();
        MRGSLog.d("MRGSBilling isBillingAvailable: " + available);
        return available;
    }

    /**
     * Checks availability again at call time; after a failed setup the callback gets false.
     */
    private void notifyAvailability(MRGSBilling.MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable());
        }
    }

    private void notifyAvailableOnUiThread(MRGSBilling.MRGSBillingAvailableCallback callback) {
        MRGSThreadUtil.runOnUiThread(() -> notifyAvailability(callback));
    }

    //////////////////////////////////////////////////////////////////////////////
    ///
    /// IN-APP Purchase
    ///
    //////////////////////////////////////////////////////////////////////////////


    private void processPurchases(LinkedList<Purchase> purchases) {
        // Runs on a background thread and handles each purchase on its own, so one failure does
        // not stop the rest.
        for (Purchase purchase : purchases) {
            final String productId = purchase.getProducts().get(0);
            final BillingProduct product = (BillingProduct) getProduct(productId);
            String userId = purchaseIds.getDeveloperPayload(purchase.getProducts().get(0)).orElse("");
            PlayTransaction transaction = new PlayTransaction(purchase, userId);

            // An uncached product fails with code 3 and a placeholder, but the real transaction is
            // still passed so the purchase is not lost.
            if (product == null) {
                // fail: product not found in cache
                final PlaceholderProduct placeholder = new PlaceholderProduct(productId);
                String errorMessage = "Couldn't find product ('" + productId + "') in cache. " +
                        "Did you forget to request this product before to interact with it?";

                final MRGSBillingError error = MRGSBillingError.createMrgsError(3, errorMessage);
                onPurchaseFailed(error, placeholder, transaction);
                continue;
            }

            switch (purchase.getPurchaseState()) {
                case Purchase.PurchaseState.UNSPECIFIED_STATE:
                    // The purchase failed.
                    onPurchaseFailed(MRGSBillingError.createMrgsError(0,
                            "proceedPurchase UNSPECIFIED_STATE"), product, transaction);
                    break;

                case Purchase.PurchaseState.PURCHASED:
                    // Only purchases in the PURCHASED state go on to server validation.
                    validateTransaction(product, transaction);
                    break;

                case Purchase.PurchaseState.PENDING:
                    BillingMetrics.onPurchasePending();
                    onPurchasePending(product, transaction);
                    break;
            }
        }
    }

    /**
     * An already acknowledged purchase succeeds without calling the client; otherwise the result
     * comes back through onAcknowledgeResponse.
     */
    private void acknowledgePurchase(PlayTransaction purchase, BillingProduct product) {
        if (purchase.isAcknowledged()) {
            onPurchaseSuccess(product, purchase);
        } else {
            final AcknowledgePurchaseParams acknowledgePurchaseParams =
                    AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();
            billingClient.acknowledgePurchase(acknowledgePurchaseParams,
                    result -> onAcknowledgeResponse(product, purchase, result));
        }
    }

    private void handlePurchasesInBackground(List<Purchase> purchases) {
        // Copies the list before handing it to the background thread, so later changes to the
        // caller's list do not affect it.
        LinkedList<Purchase> purchaseList = new LinkedList<>(purchases);
        MRGSThreadUtil.invokeInBackground(() -> processPurchases(purchaseList));
    }

    private void consumeInBackground(PlayTransaction purchase, BillingProduct product) {
        MRGSThreadUtil.invokeInBackground(() -> consumePurchase(purchase, product));
    }

    private void onConsumeResponse(BillingProduct product,
                                   PlayTransaction transaction,
                                   BillingResult result,
                                   String ignored) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            onPurchaseSuccess(product, transaction);
        } else {
            final MRGSBillingError error = MRGSBillingError.createGoogleError(
                    result.getResponseCode(),
                    "consumeAsync with error: " + result
            );
            BillingMetrics.onConsumeFailed();
            // The transaction is passed along, so the failure callback can still reach the
            // purchase that was not consumed.
            onPurchaseFailed(error, product, transaction);
        }
    }

    private void acknowledgeInBackground(PlayTransaction purchase, BillingProduct product) {
        MRGSThreadUtil.invokeInBackground(() -> acknowledgePurchase(purchase, product));
    }

    private void onAcknowledgeResponse(BillingProduct product, PlayTransaction transaction, BillingResult result) {
        if (result.getResponseCode() == BillingResponseCode.OK) {
            onPurchaseSuccess(product, transaction);
        } else {
            final MRGSBillingError error = MRGSBillingError.createGoogleError(result.getResponseCode(),
                    "onAcknowledgePurchaseResponse with error: " + result);
            // A failed acknowledgement records the same metric as a failed consume.
            BillingMetrics.onConsumeFailed();
            onPurchaseFailed(error, product, transaction);
        }
    }


}
