// Stands in for the Samsung IAP helper's IapHelper (not served): an in-memory store. Its catalogue
// is empty and every payment ends cancelled (code 1) until a test's own call adds a product
// (addProduct) or makes the user pay (setUserPays). OPERATION_MODE_TEST_FAILURE fails every payment.
// Every paid purchase is kept for the server's receipt check (paidPurchase, isTestPurchase).
package com.samsung.android.sdk.iap.lib.helper;

import android.content.Context;

import com.samsung.android.sdk.iap.lib.listener.OnConsumePurchasedItemsListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetOwnedListListener;
import com.samsung.android.sdk.iap.lib.listener.OnGetProductsDetailsListener;
import com.samsung.android.sdk.iap.lib.listener.OnPaymentListener;
import com.samsung.android.sdk.iap.lib.vo.ConsumeVo;
import com.samsung.android.sdk.iap.lib.vo.ErrorVo;
import com.samsung.android.sdk.iap.lib.vo.OwnedProductVo;
import com.samsung.android.sdk.iap.lib.vo.ProductVo;
import com.samsung.android.sdk.iap.lib.vo.PurchaseVo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class IapHelper {
    private static IapHelper instance;

    private final Map<String, ProductVo> catalogue = new LinkedHashMap<>();
    private final List<OwnedProductVo> owned = new ArrayList<>();
    private final Map<String, OwnedProductVo> paid = new LinkedHashMap<>();
    private final List<String> testPaid = new ArrayList<>();
    private HelperDefine.OperationMode mode = HelperDefine.OperationMode.OPERATION_MODE_PRODUCTION;
    private boolean userPays;

    public static synchronized IapHelper getInstance(Context context) {
        if (instance == null) {
            instance = new IapHelper();
        }
        return instance;
    }

    /** Test-facing: puts a product in the store's catalogue. */
    public synchronized void addProduct(ProductVo product) {
        catalogue.put(product.getItemId(), product);
    }

    /** Test-facing: whether the user pays on the payment screen from now on. */
    public synchronized void setUserPays(boolean pays) {
        userPays = pays;
    }

    public void setOperationMode(HelperDefine.OperationMode mode) {
        this.mode = mode;
    }

    /** An empty list of ids means the whole catalogue; otherwise ids are separated by commas. */
    public synchronized void getProductsDetails(String itemIds, OnGetProductsDetailsListener listener) {
        ArrayList<ProductVo> found = new ArrayList<>();
        List<String> ids = Arrays.asList(itemIds.split(","));
        for (ProductVo product : catalogue.values()) {
            if (itemIds.isEmpty() || ids.contains(product.getItemId())) {
                found.add(product);
            }
        }
        listener.onGetProducts(new ErrorVo(0, ""), found);
    }

    /** Type "all", "item" or "subscription". */
    public synchronized void getOwnedList(String productType, OnGetOwnedListListener listener) {
        ArrayList<OwnedProductVo> found = new ArrayList<>();
        for (OwnedProductVo product : owned) {
            if ("all".equals(productType) || productType.equals(product.getType())) {
                found.add(product);
            }
        }
        listener.onGetOwnedProducts(new ErrorVo(0, ""), found);
    }

    /**
     * Here the listener runs at once on the calling thread, with no payment screen, and
     * showSuccessDialog is ignored; the real helper opens the Galaxy Store payment screen and
     * answers later.
     */
    public synchronized void startPayment(String itemId, String passThroughParam, boolean showSuccessDialog, OnPaymentListener listener) {
        ProductVo product = catalogue.get(itemId);
        if (product == null) {
            listener.onPayment(new ErrorVo(-1002, "item not found: " + itemId), null);
        } else if (mode == HelperDefine.OperationMode.OPERATION_MODE_TEST_FAILURE) {
            listener.onPayment(new ErrorVo(-1000, "payment failed (test failure mode)"), null);
        } else if (!userPays) {
            listener.onPayment(new ErrorVo(1, "payment cancelled"), null);
        } else {
            OwnedProductVo purchase = new OwnedProductVo(product, UUID.randomUUID().toString(), UUID.randomUUID().toString(), passThroughParam);
            owned.add(purchase);
            paid.put(purchase.getPurchaseId(), purchase);
            if (mode == HelperDefine.OperationMode.OPERATION_MODE_TEST) {
                testPaid.add(purchase.getPurchaseId());
            }
            listener.onPayment(new ErrorVo(0, ""), new PurchaseVo(purchase.getPurchaseId(), purchase.getPaymentId()));
        }
    }

    /** The store's receipt check for its servers: the paid purchase with this id (null if none), and whether it was paid in test mode. */
    public synchronized OwnedProductVo paidPurchase(String purchaseId) {
        return paid.get(purchaseId);
    }

    public synchronized boolean isTestPurchase(String purchaseId) {
        return testPaid.contains(purchaseId);
    }

    /** Purchase ids separated by commas; only consumable purchases can be consumed. */
    public synchronized void consumePurchasedItems(String purchaseIds, OnConsumePurchasedItemsListener listener) {
        ArrayList<ConsumeVo> consumed = new ArrayList<>();
        List<String> ids = Arrays.asList(purchaseIds.split(","));
        for (Iterator<OwnedProductVo> it = owned.iterator(); it.hasNext(); ) {
            OwnedProductVo purchase = it.next();
            if (purchase.getIsConsumable() && ids.contains(purchase.getPurchaseId())) {
                it.remove();
                consumed.add(new ConsumeVo(purchase.getPurchaseId(), "consumed"));
            }
        }
        listener.onConsumePurchasedItems(new ErrorVo(0, ""), consumed);
    }
}
