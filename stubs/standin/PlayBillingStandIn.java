/*
 * Keeps a catalogue and the user's purchases in this process only and answers the billing
 * library's binder calls from them; the purchase screen shows nothing and stays canceled until a
 * caller runs pay, while Play shows its own purchase UI.
 */
package standin;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.Parcel;
import android.util.Base64;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.security.MessageDigest;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Stands in for the Play Store's billing service, the host the Play billing library binds to
 * (package com.android.vending, action com.android.vending.billing.InAppBillingService.BIND), and
 * for the Play purchase screen its buy intent opens. It keeps a catalogue and the user's purchases
 * in memory and answers the library's calls on the binder (billing supported, product details,
 * buy intent, owned purchases, purchase history, consume, acknowledge) from them. The catalogue is
 * empty and nothing is paid until a caller adds products ({@link #addProduct}) and the user pays
 * on the purchase screen ({@link PurchaseScreen#pay}) or elsewhere ({@link #buy}).
 */
public final class PlayBillingStandIn extends Binder {
    public static final String PACKAGE = "com.android.vending";
    public static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    private static final String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";
    private static final int OK = 0, USER_CANCELED = 1, UNAVAILABLE = 3, ITEM_UNAVAILABLE = 4, OWNED = 7, NOT_OWNED = 8;
    private static PlayBillingStandIn store;

    private final Context context;
    private final Map<String, JSONObject> catalogue = new LinkedHashMap<>();
    private final Map<String, JSONObject> owned = new LinkedHashMap<>();
    private final List<JSONObject> history = new ArrayList<>();

    private PlayBillingStandIn(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The device's one Play Store. */
    public static synchronized PlayBillingStandIn get(Context context) {
        if (store == null) {
            store = new PlayBillingStandIn(context);
        }
        return store;
    }

    /** Puts a product ("inapp" or "subs") in the catalogue. */
    public synchronized void addProduct(String sku, String type, String title, long priceMicros, String currency) throws JSONException {
        NumberFormat format = NumberFormat.getCurrencyInstance(Locale.US);
        format.setCurrency(Currency.getInstance(currency));
        catalogue.put(sku, new JSONObject().put("productId", sku).put("type", type).put("title", title).put("name", title)
                .put("description", title).put("price_amount_micros", priceMicros).put("price_currency_code", currency)
                .put("price", format.format(priceMicros / 1e6)).put("skuDetailsToken", "details-" + sku));
    }

    /** The purchases the user owns now, as Play's purchase data. */
    public synchronized List<JSONObject> ownedPurchases() {
        return new ArrayList<>(owned.values());
    }

    /**
     * The user pays for sku; a subscription bought with oldToken replaces that one. Returns the
     * purchase data, or null when the catalogue lacks sku.
     */
    public synchronized JSONObject buy(String sku, String oldToken, String accountId, String profileId) throws JSONException {
        JSONObject product = catalogue.get(sku);
        if (product == null) {
            return null;
        }
        String token = "token-" + sku + "-" + (history.size() + 1);
        JSONObject purchase = new JSONObject().put("orderId", "GPA.0000-" + (history.size() + 1))
                .put("packageName", context.getPackageName()).put("productId", sku)
                .put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0).put("purchaseToken", token)
                .put("quantity", 1).put("acknowledged", false)
                .put("autoRenewing", "subs".equals(product.getString("type")))
                .putOpt("obfuscatedAccountId", accountId).putOpt("obfuscatedProfileId", profileId);
        if (oldToken != null) {
            owned.remove(oldToken);
        }
        owned.put(token, purchase);
        history.add(0, purchase);
        return purchase;
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) {
        if (code == INTERFACE_TRANSACTION) {
            reply.writeString(DESCRIPTOR);
            return true;
        }
        data.enforceInterface(DESCRIPTOR);
        int api = data.readInt();
        data.readString(); // the calling package
        Object answer;
        try {
            switch (code) {
                case 1: // isBillingSupported(type)
                case 10: { // isBillingSupportedExtraParams(type, extras)
                    String type = data.readString();
                    answer = api >= 3 && ("inapp".equals(type) || "subs".equals(type)) ? OK : UNAVAILABLE;
                    break;
                }
                case 2: // getSkuDetails(type, skus)
                case 901: { // getSkuDetailsExtraParams(type, skus, extras)
                    String type = data.readString();
                    Bundle skus = readBundle(data);
                    Bundle extras = code == 901 ? readBundle(data) : null;
                    answer = details(type, skus.getStringArrayList("ITEM_ID_LIST"),
                            extras != null && "PRODUCT_DETAILS".equals(extras.getString("SKU_DETAILS_RESPONSE_FORMAT")));
                    break;
                }
                case 3: // getBuyIntent(sku, type, payload)
                case 8: { // getBuyIntentExtraParams(sku, type, payload, extras)
                    String sku = data.readString();
                    data.readString();
                    data.readString();
                    answer = buyIntent(sku, code == 8 ? readBundle(data) : new Bundle());
                    break;
                }
                case 4: // getPurchases(type, continuation)
                case 11: // getPurchasesExtraParams(type, continuation, extras)
                    // The continuation argument is never read and no INAPP_CONTINUATION_TOKEN is
                    // put in the answer, so every matching purchase comes back in one answer,
                    // while Play may split long lists across calls.
                    answer = purchases(owned.values(), data.readString());
                    break;
                case 9: // getPurchaseHistory(type, continuation, extras)
                    // Every purchase ever made comes back, newest first, including consumed and
                    // replaced ones, whereas Play's purchase history gives only the most recent
                    // purchase for each product.
                    answer = purchases(history, data.readString());
                    break;
                case 5: // consumePurchase(token)
                    answer = consume(data.readString());
                    break;
                case 12: // consumePurchaseExtraParams(token, extras)
                    answer = response(consume(data.readString()));
                    break;
                case 902: // acknowledgePurchaseExtraParams(token, extras)
                    answer = response(acknowledge(data.readString()));
                    break;
                default:
                    return false;
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        reply.writeNoException();
        if (answer instanceof Integer) {
            reply.writeInt((Integer) answer);
        } else {
            reply.writeInt(1);
            ((Bundle) answer).writeToParcel(reply, 0);
        }
        return true;
    }

    private static Bundle readBundle(Parcel data) {
        return data.readInt() != 0 ? Bundle.CREATOR.createFromParcel(data) : new Bundle();
    }

    private static Bundle response(int code) {
        Bundle bundle = new Bundle();
        bundle.putInt("RESPONSE_CODE", code);
        return bundle;
    }

    private synchronized Bundle details(String type, List<String> skus, boolean productFormat) throws JSONException {
        ArrayList<String> list = new ArrayList<>();
        for (String sku : skus) {
            JSONObject product = catalogue.get(sku);
            if (product == null || !product.getString("type").equals(type)) {
                continue;
            }
            if (!productFormat) {
                list.add(product.toString());
                continue;
            }
            JSONObject offer = new JSONObject().put("priceAmountMicros", product.getLong("price_amount_micros"))
                    .put("priceCurrencyCode", product.getString("price_currency_code"))
                    .put("formattedPrice", product.getString("price")).put("offerIdToken", "offer-" + sku);
            JSONObject details = new JSONObject(product, new String[]{"productId", "type", "title", "name", "description", "skuDetailsToken"});
            if ("subs".equals(type)) {
                // Every subscription gets the same fixed monthly base plan with a one-month
                // pricing phase, whatever the product, unlike Play, which reports the plans
                // configured for it.
                details.put("subscriptionOfferDetails", new JSONArray().put(new JSONObject().put("basePlanId", "monthly")
                        .put("offerIdToken", "offer-" + sku).put("offerTags", new JSONArray())
                        .put("pricingPhases", new JSONArray().put(offer.put("billingPeriod", "P1M").put("recurrenceMode", 1)))));
            } else {
                details.put("oneTimePurchaseOfferDetails", offer);
            }
            list.add(details.toString());
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("DETAILS_LIST", list);
        return bundle;
    }

    private synchronized Bundle buyIntent(String sku, Bundle extras) throws JSONException {
        JSONObject product = catalogue.get(sku);
        if (product == null) {
            return response(ITEM_UNAVAILABLE);
        }
        for (JSONObject purchase : owned.values()) {
            if (purchase.getString("productId").equals(sku)) {
                return response(OWNED);
            }
        }
        Intent screen = new Intent(context, PurchaseScreen.class).putExtra("sku", sku)
                .putExtra("oldToken", extras.getString("oldSkuPurchaseToken"))
                .putExtra("accountId", extras.getString("accountId"))
                .putExtra("profileId", extras.getString("obfuscatedProfileId"));
        Bundle bundle = response(OK);
        bundle.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, history.size(), screen, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
        return bundle;
    }

    private synchronized Bundle purchases(Iterable<JSONObject> from, String type) throws JSONException {
        ArrayList<String> skus = new ArrayList<>(), purchases = new ArrayList<>(), signatures = new ArrayList<>();
        for (JSONObject purchase : from) {
            if (catalogue.get(purchase.getString("productId")).getString("type").equals(type)) {
                skus.add(purchase.getString("productId"));
                purchases.add(purchase.toString());
                signatures.add(sign(purchase.toString()));
            }
        }
        Bundle bundle = response(OK);
        bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", skus);
        bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
        bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return bundle;
    }

    private synchronized int consume(String token) throws JSONException {
        JSONObject purchase = owned.get(token);
        if (purchase == null || !"inapp".equals(catalogue.get(purchase.getString("productId")).getString("type"))) {
            return NOT_OWNED;
        }
        owned.remove(token);
        return OK;
    }

    private synchronized int acknowledge(String token) throws JSONException {
        JSONObject purchase = owned.get(token);
        if (purchase == null) {
            return NOT_OWNED;
        }
        purchase.put("acknowledged", true);
        return OK;
    }

    /** The store's signature over purchase data: a digest of it, which only this store makes. */
    public static String sign(String purchaseData) {
        try {
            // A SHA-256 digest in Base64, not Play's RSA signature made with the developer's key,
            // so a check against the app's public license key fails on it.
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((DESCRIPTOR + purchaseData).getBytes("UTF-8"));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Play's purchase screen: it returns the purchase once the user pays, and "canceled" otherwise. */
    public static class PurchaseScreen extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setResult(RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", USER_CANCELED));
        }

        /** The user pays. */
        public void pay() throws JSONException {
            Intent intent = getIntent();
            String data = store.buy(intent.getStringExtra("sku"), intent.getStringExtra("oldToken"),
                    intent.getStringExtra("accountId"), intent.getStringExtra("profileId")).toString();
            setResult(RESULT_OK, new Intent().putExtra("RESPONSE_CODE", OK).putExtra("INAPP_PURCHASE_DATA", data)
                    .putExtra("INAPP_DATA_SIGNATURE", sign(data)));
            finish();
        }
    }
}
