/*
 * Connects the app's billing layer to the Samsung in-app purchase helper: it loads product
 * details, starts payments, replays owned consumables on restore, and forwards results to an
 * optional delegate. A product request fills loadedProducts, and buying needs a product from that
 * map. A purchase goes startPurchase → Samsung payment UI → onPayment → verifyPurchaseOnServer,
 * which queues a receipt check through MRGSTransferManager. The server's answer comes back through
 * onEvent (success, which then consumes the item) or onError (failure). The loaded
 * PlaceholderProduct objects double as purchase state, so pendingProduct and the map entries are
 * the same mutable instances.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.samsung.android.sdk.iap.lib.helper.HelperUtil;
import com.samsung.android.sdk.iap.lib.helper.IapHelper;
import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.billing.internal.BillingDiagnosticInfo;
import games.my.mrgs.billing.internal.BillingEventListener;
import games.my.mrgs.billing.internal.DeveloperPayloadStore;
import games.my.mrgs.billing.internal.OperationModeMapper;
import games.my.mrgs.billing.internal.PurchaseLog;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Optional;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

final class SamsungBilling extends MRGSBilling implements OnGetProductsDetailsListener, OnPaymentListener,
        OnGetOwnedListListener, OnConsumePurchasedItemsListener, BillingEventListener {
    /**
     * Obtained as the shared helper instance in the constructor, with its operation mode set there
     * before any other call uses it.
     */
    IapHelper iapHelper;
    /**
     * Empty until setDelegate is called; each callback checks isPresent, so with no delegate set,
     * results are only logged and dropped.
     */
    Optional<MRGSBillingDelegate> delegate = Optional.empty();
    /**
     * Raw map from SKU to PlaceholderProduct, cleared and refilled on each successful product
     * load. Being a TreeMap, getLoadedProducts returns products in SKU order.
     */
    TreeMap loadedProducts = new TreeMap();
    /**
     * The purchase currently being handled. startPurchase, onPayment (when empty) and
     * onGetOwnedProducts set it; only handlePurchaseSuccess clears it, after consuming.
     */
    private Optional<PlaceholderProduct> pendingProduct = Optional.empty();
    /**
     * When true, each successful product load is followed by restoreTransaction.
     */
    private boolean autoRestore;
    /**
     * SKUs of the latest products request, kept to work out which ones the store did not return.
     */
    private final List<String> requestedSkus = new ArrayList<>();
    /**
     * SKUs whose receipt was queued for server checking and has no answer yet.
     * verifyPurchaseOnServer skips a SKU already here, so a second receipt for the same SKU is
     * dropped until onEvent or onError removes it.
     */
    private final List<String> inFlightIds = Collections.synchronizedList(new ArrayList());
    /**
     * Holds the developer payload per product id, written in startPurchase and read back in
     * onPayment.
     */
    private final DeveloperPayloadStore payloadStore = new DeveloperPayloadStore();

    /**
     * Logs the params before validating them, then fails fast on null params or a null operation
     * mode.
     */
    SamsungBilling(MRGSSamsungBillingParams params) {
        MRGSLog.d("MRGSSamsungBilling init with: " + params);
        Preconditions.checkNotNull(params, "SamsungBillingParams cannot be null.");
        Preconditions.checkNotNull(params.getOperationMode(), "SamsungBillingParams#OperationMode cannot be null.");

        iapHelper = IapHelper.getInstance(MRGService.getAppContext());
        // The MRGS operation mode is translated into the helper's own mode value.
        iapHelper.setOperationMode(OperationModeMapper.toHelperMode(params.getOperationMode()));
    }

    @Override
    public void autoRestoreTransactions(boolean autoRestore) {
        this.autoRestore = autoRestore;
    }

    @Override
    public String getBillingName() {
        return "samsung";
    }

    @Override
    public void buyItem(String productId) {
        // Delegates with an empty payload, so a missing payload and an empty one are handled
        // alike.
        buyItem(productId, "");
    }

    @Override
    public void requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest products) {
        MRGSLog.function();
        BillingDiagnosticInfo diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class);
        diagnosticInfo.markLoadProductsCalled();

        MRGSLog.d("MRGSSamsungBilling getProductsInfoInternal");
        // Cleared first so that the invalid list in onGetProducts reflects only this request.
        requestedSkus.clear();
        for (MRGSPair<String, String> item : products.getItems()) {
            requestedSkus.add(item.first);
        }
        // SKUs are sent as one comma-joined string, e.g. ["gold","gems"] becomes "gold,gems"; the
        // reply arrives in onGetProducts.
        iapHelper.getProductsDetails(TextUtils.join(",", requestedSkus), this);
    }

    @Override
    public void openSubscriptionManager(Activity activity) {
        MRGSLog.d("Not supported yet for samsung billing");
    }

    @Override
    public void restoreTransaction() {
        MRGSLog.function();
        BillingDiagnosticInfo diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class);
        diagnosticInfo.markRestoreTransactionsCalled();

        // Asks for owned products of every type; onGetOwnedProducts replays only consumable items.
        iapHelper.getOwnedList("all", this);
    }

    @Override
    public List<MRGSBillingProduct> getLoadedProducts() {
        MRGSLog.function();
        // Returns a new list, so callers cannot change the map through it.
        return new ArrayList(loadedProducts.values());
    }

    @Override
    public MRGSBillingProduct getProductInfo(String productId) {
        // Returns null for a SKU that no products request has loaded yet; the buy paths rely on
        // that null to reject unknown SKUs.
        return (MRGSBillingProduct) loadedProducts.get(productId);
    }

    @Override
    public void setDelegate(MRGSBillingDelegate delegate) {
        this.delegate = Optional.ofNullable(delegate);
    }

    @Override
    public void buyItem(String productId, String developerPayload) {
        // A request is built only for a loaded product, with a null payload turned into "". An
        // unknown SKU goes to onError with code 3 and an empty item id.
        MRGSBillingEntities.MRGSBankPurchaseRequest request = getProductInfo(productId) == null ? null : new MRGSBillingEntities.MRGSBankPurchaseRequest(productId, developerPayload == null ? "" : developerPayload);
        if (request == null) {
            onError(3, "Invalid SKU: " + productId, "", null);
            return;
        }

        startPurchase(request);
    }

    @Override
    public void isBillingAvailable(Context context, final MRGSBillingAvailableCallback callback) {
        if (callback != null) {
            callback.onAvailable(isBillingAvailable(context));
        }
    }

    @Override
    public void buyItem(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        if (request == null) {
            onError(3, "MRGSBankPurchaseRequest can not be null", "", null);
            return;
        }

        startPurchase(request);
    }

    @Override
    public boolean isBillingAvailable(Context context) {
        // Treats a zero result from the helper's package check as billing being available; any
        // other value means unavailable.
        return HelperUtil.checkAppsPackage(context) == 0;
    }

    private void startPayment(MRGSBillingEntities.MRGSBankPurchaseRequest request, String developerPayload) {
        // Passes "" for a null payload; the result comes back through onPayment on this object.
        iapHelper.startPayment(request.getProductId(), developerPayload == null ? "" : developerPayload, false, this);
    }

    @Override
    public void onPayment(ErrorVo error, PurchaseVo purchase) {

        // Error code 1: the user cancelled the payment
        if (error != null && error.getErrorCode() == 1) {
            // Cancellation reports the pending product together with its transaction id and token
            // as raw result, delivered on the UI thread by cancelPurchase. The pending product is
            // not cleared here.
            PlaceholderProduct pendingProduct = this.pendingProduct.get();
            MRGSLog.function();
            if (pendingProduct != null) {
                final PurchaseDetails rawDetails = new PurchaseDetails();
                rawDetails.setTransactionId(pendingProduct.transactionId);
                rawDetails.setRawPurchaseResult(pendingProduct.purchaseToken);
                final PurchaseEvent cancelledPurchase = new PurchaseEvent(pendingProduct.sku, pendingProduct, rawDetails, pendingProduct.developerPayload);
                cancelledPurchase.error = MRGSBillingError.createMrgsError(0, "User canceled purchase");
                cancelPurchase(cancelledPurchase);
            } else {
                final MRGSBillingError theError = MRGSBillingError.createMrgsError(0, "User canceled purchase but purchase item is empty");
                final PurchaseEvent cancelledPurchase = new PurchaseEvent("", null, theError, "");
                cancelPurchase(cancelledPurchase);
            }
            return;
        }

        // Unknown error
        if (error == null && purchase == null) {
            // Reached when the store gives neither an error nor a purchase.
            final MRGSBillingError theError = MRGSBillingError.createMrgsError(0, "Unknown error onPayment from Samsung Store");
            MRGSLog.error(theError.getErrorText());
            if (delegate.isPresent()) {
                final String productId = pendingProduct.isPresent() ? pendingProduct.get().sku : "";
                final MRGSBillingEntities.MRGSBankPurchaseResult purchaseEvent = new PurchaseEvent(productId, pendingProduct.get(), theError, "");
                delegate.get().onReceiveFailedPurchase(purchaseEvent);
            }
            return;
        }

        // Explicit error report
        if ((error != null) && (error.getErrorCode() != 0)) {
            // Any non-zero code other than 1 ends here. Code 0 counts as no error and falls
            // through to handling the purchase.
            final MRGSBillingError theError = MRGSBillingError.createMrgsError(0, String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", error.getErrorString(), error.getErrorCode()));
            MRGSLog.error(theError.getErrorText());
            if (delegate.isPresent()) {
                final String productId = pendingProduct.isPresent() ? pendingProduct.get().sku : "";
                final MRGSBillingEntities.MRGSBankPurchaseResult purchaseEvent = new PurchaseEvent(productId, pendingProduct.get(), theError, "");
                delegate.get().onReceiveFailedPurchase(purchaseEvent);
            }
            return;
        }

        // Reached when the error is absent or zero, yet no purchase came back.
        if (purchase == null) {
            final MRGSBillingError theError = MRGSBillingError.createMrgsError(0, "onPayment don't have error, but also don't have purchaseVo");
            MRGSLog.error(theError.getErrorText());
            if (delegate.isPresent()) {
                final String productId = pendingProduct.isPresent() ? pendingProduct.get().sku : "";
                final MRGSBillingEntities.MRGSBankPurchaseResult purchaseEvent = new PurchaseEvent(productId, pendingProduct.get(), theError, "");
                delegate.get().onReceiveFailedPurchase(purchaseEvent);
            }
            return;
        }

        // Without a pending product, one is rebuilt from the loaded product matching the
        // purchase's id, and the payment and purchase ids are recorded on it.
        if (!pendingProduct.isPresent()) {
            MRGSBillingProduct item = getProductInfo(purchase.getPurchaseId());
            if (item == null) {
                MRGSBillingError theError = MRGSBillingError.createMrgsError(0, "Samsung onPayment item is null");
                if (delegate.isPresent()) {
                    final String productId = pendingProduct.isPresent() ? pendingProduct.get().sku : "";
                    final MRGSBillingEntities.MRGSBankPurchaseResult purchaseEvent = new PurchaseEvent(productId, pendingProduct.get(), theError, "");
                    delegate.get().onReceiveFailedPurchase(purchaseEvent);
                }
                return;
            }
            pendingProduct = Optional.of((PlaceholderProduct) item);
            pendingProduct.get().transactionId = purchase.getPaymentId();
            pendingProduct.get().purchaseToken = purchase.getPurchaseId();
        }
        {
            // A payload saved by startPurchase for this SKU overrides whatever payload the product
            // held.
            final Optional<String> developerPayload = payloadStore.getDeveloperPayload(pendingProduct.get().sku);
            if (developerPayload.isPresent()) {
                pendingProduct.get().developerPayload = developerPayload.get();
            }
        }

        final PlaceholderProduct product = pendingProduct.get();

        // Both ids are required; if either is empty, the purchase fails through onError with code
        // 3 under the product's SKU, and no server check is queued.
        if (MRGSStringUtils.isEmpty(purchase.getPaymentId())) {
            onError(3,
                    "[Billing] Ответ сервера Samsung не содержал поля 'paymentId'", product.sku,
                    null);
        } else if (MRGSStringUtils.isEmpty(purchase.getPurchaseId())) {
            onError(3,
                    "[Billing] Ответ сервера Samsung не содержал поля 'purchaseId'", product.sku,
                    null);
        } else {
            // The verify URL from the store is passed on only if the purchase carries one.
            verifyPurchaseOnServer(purchase.getPaymentId(),
                    purchase.getPurchaseId(),
                    product,
                    Optional.ofNullable(purchase.getVerifyUrl()));
        }

    }

    @Override
    public void onGetProducts(ErrorVo error, ArrayList<ProductVo> products) {
        MRGSLog.d("MRGSSamsungBilling onGetProducts " + error);
        // A null ErrorVo is treated as a failure; only an ErrorVo with code 0 means the product
        // list is valid.
        if (error == null) {
            final String theError = "Unknown error loading products info from Samsung Store";
            MRGSLog.error(theError);
            final MRGSBillingError theMrgsError = MRGSBillingError.createMrgsError(0, theError);
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(new ProductsResponse(theMrgsError));
            }
            return;
        }

        if (error.getErrorCode() != 0) {
            final String theError = String.format(Locale.US, "Error %s loading products info from Samsung Store. %d", error.getErrorString(), error.getErrorCode());
            MRGSLog.error(theError);
            // Unlike the null case, this error keeps the Samsung code and message through the
            // legacy Samsung error factory.
            final MRGSBillingError theMrgsError = MRGSBillingError.createLegacySamsungError(error.getErrorCode(), error.getErrorString());
            if (delegate.isPresent()) {
                delegate.get().onReceiveProductsError(new ProductsResponse(theMrgsError));
            }
            return;
        }

        final List result = new ArrayList<>(products.size());
        // Starts from every requested SKU and strikes out each one the store returned. E.g. a
        // request for a, b, c answered with a and c leaves [b]. List.remove drops only the first
        // match, so a SKU requested twice stays once.
        final List<String> invalid = new ArrayList<>(requestedSkus);
        // The map is cleared only now, so a failed load keeps the previous products.
        loadedProducts.clear();
        for (final ProductVo input : products) {
            PlaceholderProduct product = new PlaceholderProduct();
            product.sku = input.getItemId();
            product.title = input.getItemName();
            product.description = input.getItemDesc();
            product.price = input.getItemPriceString();
            product.currency = input.getCurrencyCode();
            // Converts the price to micros with rounding, e.g. 0.99 → Math.round(990000.0) →
            // "990000"; verifyPurchaseOnServer later turns it back into 0.99.
            product.priceMicros = String.valueOf(Math.round(input.getItemPrice() * 1000000));

            // "subscription" maps to "subs"; every other store type is reported as consumable
            // "cons".
            product.type = input.getType().equals("subscription") ? "subs" : "cons";

            loadedProducts.put(product.sku, product);
            result.add(product);
            invalid.remove(product.sku);
        }

        if (delegate.isPresent()) {
            ProductsResponse response = new ProductsResponse(result, invalid);
            delegate.get().onReceiveProductsResponse(response);
        }
        // The restore starts only after the delegate has the product list, since replaying owned
        // items needs the products loaded in the map.
        if (autoRestore) {
            restoreTransaction();
        }
    }


    @Override
    public void onGetOwnedProducts(ErrorVo error, ArrayList<OwnedProductVo> products) {
        // As in onGetProducts, a null ErrorVo is ignored; a non-zero code is only logged, and the
        // list is still walked.
        if (error == null) {
            return;
        }

        if (error.getErrorCode() != 0) {
            MRGSLog.error(String.format(Locale.US, "Error %s onGetOwnedProducts. %d", error.getErrorString(), error.getErrorCode()));
        }

        // Посылаем тот товар которых ещё небыл подтвержден и лежит в паедингах.
        for (OwnedProductVo product : products) {
            // Only consumable "item" entries with a loaded product are replayed. Each one becomes
            // pendingProduct in turn, so after the loop it refers to the last one replayed.
            if (product.getType().equals("item") && product.getIsConsumable()) {
                PlaceholderProduct purchaseItem = (PlaceholderProduct) getProductInfo(product.getItemId());
                if (purchaseItem == null) {
                    MRGSLog.error("onGetOwnedProducts MRGSPurchaseItem is empty for productId " + product.getItemId());
                    continue;
                }
                // Store ids and payload are written onto the shared loaded product so the later
                // success or failure handlers can read them.
                purchaseItem.purchaseToken = product.getPurchaseId();
                purchaseItem.transactionId = product.getPaymentId();
                purchaseItem.developerPayload = product.getPassThroughParam();

                pendingProduct = Optional.of(purchaseItem);

                verifyPurchaseOnServer(
                        product.getPaymentId(),
                        product.getPurchaseId(),
                        purchaseItem,
                        Optional.empty()
                );
            }
        }
        // Restore completion is posted to the UI thread right after the receipts are queued; it
        // does not wait for the server replies.
        MRGSThreadUtil.runOnUiThread(() -> {
            if (delegate.isPresent()) {
                delegate.get().onTransactionsRestoreCompleted();
            }
        });
    }

    @Override
    public void onConsumePurchasedItems(final ErrorVo error, ArrayList<ConsumeVo> consumeList) {
        // A null ErrorVo is ignored; a non-zero code is logged, and success only logs each
        // consumed entry, with nothing reported to the delegate.
        if (error == null) {
            return;
        }

        if (error.getErrorCode() != 0) {
            MRGSLog.error("Samsung billing onConsumePurchasedItems eror " + error.getErrorCode());
            return;
        }

        for (ConsumeVo consume : consumeList) {
            MRGSLog.d("Samsung billing Consumed item " + consume.dump());
        }
    }

    @Override
    public void redeemPromoCode(String promoCode) {

    }

    @Override
    public void onEvent(String eventName, String productId, MRGSMap eventParams) {
        // The event name and parameters are not examined; every event is handled as a successful
        // purchase of productId, on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> handlePurchaseSuccess(productId));
    }

    private void handlePurchaseSuccess(String productId) {
        PurchaseLog.logInfo("MRGSSamsungBilling", "request success for item: " + productId);
        // Clears only this SKU's in-flight mark when the product is known; otherwise every mark is
        // cleared so no SKU stays blocked.
        PlaceholderProduct product = (PlaceholderProduct) getProductInfo(productId);
        if (product != null) {
            inFlightIds.remove(product.sku);
        } else {
            inFlightIds.clear();
        }
        if (delegate.isPresent()) {
            PurchaseDetails rawDetails = new PurchaseDetails();
            // Transaction id and token come from the pending product, not from the product looked
            // up by productId, falling back to "" when nothing is pending.
            rawDetails.setTransactionId(pendingProduct.isPresent() ? pendingProduct.get().transactionId : "");
            rawDetails.setRawPurchaseResult(pendingProduct.isPresent() ? pendingProduct.get().purchaseToken : "");
            final MRGSBillingEntities.MRGSBankPurchaseResult purchaseEvent = new PurchaseEvent(productId, product, rawDetails, product.developerPayload);
            delegate.get().onReceiveSuccessfulPurchase(purchaseEvent);
        }
        PurchaseLog.getInstance().flush();
        // Consumption uses the pending purchase token, and pendingProduct is emptied afterwards so
        // the next purchase starts clean.
        if (pendingProduct.isPresent()) {
            iapHelper.consumePurchasedItems(pendingProduct.get().purchaseToken, this);
            pendingProduct = Optional.empty();
        }
    }

    @Override
    public void onError(int what, String errorMessage, String itemId, MRGSMap extraData) {
        // Failure handling is moved to the UI thread, matching the success path.
        MRGSThreadUtil.runOnUiThread(() -> handlePurchaseFailure(itemId, errorMessage, what));
    }

    private void handlePurchaseFailure(String itemId, String errorMessage, int what) {
        PurchaseLog.logInfo("MRGSSamsungBilling", "request fail for item: " + itemId);
        PlaceholderProduct product;
        try {
            // An unknown item id, or a NullPointerException during lookup, falls back to an empty
            // product and clears all in-flight marks, as in the success path.
            product = (PlaceholderProduct) getProductInfo(itemId);
            if (product != null) {
                inFlightIds.remove(product.sku);
            } else {
                product = new PlaceholderProduct();
                inFlightIds.clear();
            }
        } catch (NullPointerException e) {
            product = new PlaceholderProduct();
            inFlightIds.clear();
        }
        // The error message is sent with the purchase log report before the delegate hears of the
        // failure.
        PurchaseLog.getInstance().sendReport(errorMessage);
        if (delegate.isPresent()) {
            PurchaseDetails purchaseDetails = PurchaseDetailsFactory.fromProduct(product);
            if (purchaseDetails instanceof PurchaseDetails) {
                ((PurchaseDetails) purchaseDetails).setRawPurchaseResult(product.purchaseToken);
            }
            // The numeric code given to onError (e.g. 1 payload too long, 2 unknown user, 3
            // invalid SKU or missing id) becomes the MRGS error code.
            MRGSBillingError theError = MRGSBillingError.createMrgsError(what, errorMessage);
            final MRGSBillingEntities.MRGSBankPurchaseResult purchaseEvent = new PurchaseEvent(product.sku, product, purchaseDetails, theError, product.developerPayload);
            delegate.get().onReceiveFailedPurchase(purchaseEvent);
        }
    }

    private void startPurchase(MRGSBillingEntities.MRGSBankPurchaseRequest request) {
        MRGSLog.function();
        BillingDiagnosticInfo diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class);
        diagnosticInfo.markBuyItemCalled();

        // A SKU has to be loaded first; the check repeats for the request-based buy path, which
        // skips buyItem's own check.
        PlaceholderProduct purchaseItem = (PlaceholderProduct) getProductInfo(request.getProductId());
        if (purchaseItem == null) {
            onError(3, "Invalid SKU: " + request.getProductId(), "", null);
            return;
        }
        // Payment needs a known current user; otherwise it fails with code 2 before anything is
        // shown.
        if (!MRGSUsers.getInstance().getCurrentUserIdOptional().isPresent()) {
            onError(2,
                    "[MRGS] BuyItem: Current user is unknown! Payment is not avalable!", "", null);
            return;
        }

        final String developerPayload = request.getDeveloperPayload().orElse("");
        // The limit counts bytes in the default charset, UTF-8 on Android, not characters: 200
        // Cyrillic letters are 400 bytes and are rejected.
        if (developerPayload != null && developerPayload.getBytes().length > 255) {
            onError(1, "[MRGS] BuyItem: developerPayload length exceeded (MAX 255)", request.getProductId(), null);
            return;
        }

        // The pending product and stored payload have to be in place before the payment starts,
        // because onPayment reads both.
        pendingProduct = Optional.of(purchaseItem);
        // Begin purchase. See onEvent(...), onError(...) and onPayment(...) calls for system response

        payloadStore.putDeveloperPayload(request.getProductId(), developerPayload);

        // The helper's payment call is made on the UI thread.
        MRGSThreadUtil.runOnUiThread(() -> startPayment(request, developerPayload));
    }

    private void cancelPurchase(PurchaseEvent purchase) {
        // The delegate is notified on the UI thread, like the success and failure callbacks.
        MRGSThreadUtil.runOnUiThread(() -> notifyCancelled(purchase));
    }

    private void notifyCancelled(MRGSBillingEntities.MRGSBankPurchaseResult purchase) {
        if (delegate.isPresent()) {
            delegate.get().onReceiveCancelledPurchase(purchase);
        }
    }

    private void verifyPurchaseOnServer(String paymentId,
                                        String purchaseId,
                                        PlaceholderProduct product,
                                        Optional<String> verifyUrl) {
        // Drops the call if this SKU is still waiting for a server answer, so the same receipt is
        // not queued twice.
        if (inFlightIds.contains(product.sku)) {
            return;
        }

        PurchaseLog.logInfo("MRGSSamsungBilling", "verify purchase on server");
        @SuppressWarnings("unchecked") MRGSMap billtItem = new MRGSMap();
        billtItem.put("localizedDescription", product.description);
        billtItem.put("localizedTitle", product.title);
        billtItem.put("productIdentifier", product.sku);

        try {
            long priceAmountMicros = Long.parseLong(product.getPriceMicros());
            String currencyCode = product.getCurrency();
            // With positive micros and a currency, a numeric price is sent, e.g. "990000" and
            // "USD" give 0.99 with localeIdentifier USD. Zero micros, an empty currency or a parse
            // failure send the display price string instead.
            if (priceAmountMicros > 0 && !MRGSStringUtils.isEmpty(currencyCode)) {
                billtItem.put("price", priceAmountMicros * 1e-6);
                billtItem.put("localeIdentifier", currencyCode);
            } else {
                billtItem.put("price", product.price);
            }
        } catch (Throwable e) {
            billtItem.put("price", product.price);
        }

        @SuppressWarnings("unchecked") MRGSMap itemParams = new MRGSMap();
        itemParams.put("productId", product.sku);
        itemParams.put("transaction_id", product.transactionId);
        itemParams.put("price_amount_micros", product.getPriceMicros());
        itemParams.put("price_currency_code", product.getCurrency());
        itemParams.put("type", product.type);

        @SuppressWarnings("unchecked") MRGSMap params2Send = new MRGSMap();
        @SuppressWarnings("unchecked") MRGSMap method = new MRGSMap();
        // The GET part names the receipt-check action and the SKU; the POST part below carries the
        // receipt itself.
        method.put("action", "BankCheckReceipt");
        method.put("sq", product.sku);
        params2Send.put("GET", method);

        // The ids are stored on the product after itemParams was built, so later success, failure
        // and consume steps read these values from the same shared instance.
        product.transactionId = paymentId;
        product.purchaseToken = purchaseId;

        @SuppressWarnings("unchecked") MRGSMap paramsObject = new MRGSMap();
        paramsObject.put("transactionReceipt", purchaseId);
        paramsObject.put("transactionIdentifier", product.sku);
        paramsObject.put("transactionId", product.transactionId);
        paramsObject.put("product", billtItem);
        paramsObject.put("platform", "Android");
        paramsObject.put("billing", "samsung");
        // Payload and verify URL are added only when they are non-empty.
        if (!MRGSStringUtils.isEmpty(product.developerPayload)) {
            paramsObject.put("developerPayload", product.developerPayload);
        }
        if (verifyUrl.isPresent() && !MRGSStringUtils.isEmpty(verifyUrl.get())) {
            paramsObject.put("verifyUrl", verifyUrl.get());
        }

        params2Send.put("POST", paramsObject);

        MRGSMap billingFlags = new MRGSMap();
        // Flags ask the transfer manager to send at once and securely, with the Samsung item
        // details attached.
        billingFlags.put("SEND_NOW", true);
        billingFlags.put("SECURE", true);
        billingFlags.put("SAMSUNG_ITEM", itemParams);
        params2Send.put("SENDING_PARAMS", billingFlags);

        MRGSLog.vp("billing params2Send = " + params2Send);
        // Marked in flight before queuing, so a receipt for the same SKU arriving before the
        // answer is dropped.
        inFlightIds.add(product.sku);

        MRGSTransferManager.addToSendingBuffer(params2Send);
        MRGSLog.d("Product info was send");
    }
}
