/*
 * Converts between MRGS billing data and JSON. createError builds an error with code 5 from a
 * failed HTTP response, and loadProducts serializes each loaded product into its own JSON string.
 * toProductsRequest parses a JSON array of sku/type objects into a products request, which
 * requestProductsInfoUnity passes to the billing instance. The J_ constants are the JSON keys for
 * both directions, though parsing reads back only sku and type. Bad entries are logged and skipped
 * rather than failing the whole call.
 */
package games.my.mrgs.billing.internal.utils;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSBillingEntities;
import games.my.mrgs.billing.MRGSBillingError;
import games.my.mrgs.billing.MRGSBillingProduct;
import games.my.mrgs.internal.api.HttpResponse;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Various utils for {@link MRGSBilling}.
 *
 */
public final class BillingUtils {

    private static final String J_TYPE                      = "type";
    private static final String J_SKU                       = "sku";
    private static final String J_PRICE                     = "price";
    private static final String J_ORIGINAL_PRICE            = "originalPrice";
    private static final String J_TITLE                     = "title";
    private static final String J_DESCRIPTION               = "description";
    private static final String J_CURRENCY                  = "currency";

    private static final String J_PRICE_MICROS              = "priceMicros";
    private static final String J_ORIGINAL_PRICE_MICROS     = "originalPriceMicros";
    private static final String J_INTRODUCTORY_PRICE        = "introductoryPrice";
    private static final String J_INTRODUCTORY_PRICE_MICROS = "introductoryPriceMicros";
    private static final String J_INTRODUCTORY_PERIOD       = "introductoryPeriod";
    private static final String J_INTRODUCTORY_PRICE_CYCLES = "introductoryPriceCycles";


    /**
     * Create {@link MRGSError} with errorCode 5 and response details from {@link HttpResponse}.
     */
    public static MRGSError createError(HttpResponse response) {
        String error = null;

        // A body that is not a JSON object throws into the empty catch and leaves error null, so
        // the fallbacks below apply.
        try {
            error = new JSONObject(response.body()).optString("error");
        } catch (Exception ignored) {

        }

        // optString returns "" for a missing key, which counts as empty here, so the HTTP status
        // message is tried next.
        if (MRGSStringUtils.isEmpty(error)) {
            error = response.message();
        }

        if (MRGSStringUtils.isEmpty(error)) {
            error = "Unknown error";
        }

        // Example: code 500 with body {"error":"no sku"} gives "Server response with code: 500
        // with message: no sku".
        return MRGSBillingError.createMrgsError(5, "Server response with code: " + response.code() + " with message: " + error);
    }


    static List<String> loadProducts(MRGSBilling billing) {
        List<String> productStrings = new ArrayList<>();
        Collection<MRGSBillingProduct> loadedProducts = billing.getLoadedProducts();
        // Order follows the collection from getLoadedProducts; a product whose JSON fails to build
        // is logged and left out, so the list can be shorter than the collection.
        for (MRGSBillingProduct product : loadedProducts) {

            try {
                JSONObject productJson = new JSONObject();
                productJson.put(J_SKU, product.getSku());
                productJson.put(J_TYPE, product.getType());
                productJson.put(J_PRICE, product.getPrice());
                productJson.put(J_ORIGINAL_PRICE, product.getOriginalPrice());
                productJson.put(J_TITLE, product.getTitle());
                productJson.put(J_DESCRIPTION, product.getDescription());
                productJson.put(J_CURRENCY, product.getCurrency());
                productJson.put(J_PRICE_MICROS, product.getPriceMicros());
                productJson.put(J_ORIGINAL_PRICE_MICROS, product.getOriginalPriceMicros());
                productJson.put(J_INTRODUCTORY_PRICE, product.getIntroductoryPrice());
                productJson.put(J_INTRODUCTORY_PRICE_MICROS, product.getOriginalPriceMicros());
                productJson.put(J_INTRODUCTORY_PERIOD, product.getIntroductoryPeriod());
                productJson.put(J_INTRODUCTORY_PRICE_CYCLES, product.getIntroductoryPriceCycles());
                productStrings.add(productJson.toString());
            } catch (JSONException error) {
                MRGSLog.error("BillingUtils#loadProducts, error: " + error);
            }
        }

        return productStrings;
    }


    /**
     * Parses the JSON string, then starts the request on the given billing instance; an empty or
     * unparsable string still sends an empty request.
     */
    static void requestProductsInfoUnity(MRGSBilling billing, String products) {
        MRGSBillingEntities.MRGSBankProductsRequest request = toProductsRequest(products);
        billing.requestProductsInfo(request);
    }

    /**
     * Always returns a request, possibly empty, never null.
     */
    static MRGSBillingEntities.MRGSBankProductsRequest toProductsRequest(String products) {
        MRGSBillingEntities.MRGSBankProductsRequest request = new MRGSBillingEntities.MRGSBankProductsRequest();

        if (MRGSStringUtils.isEmpty(products)) return request;

        MRGSList list = MRGSJson.listWithString(products);

        // A string that MRGSJson cannot parse as a list yields an empty request.
        if (list == null) return request;

        for (int i = 0; i < list.size(); i++) {
            try {
                // A non-map element makes this cast throw; like a missing sku or type, it is
                // caught below and only that entry is skipped. Example:
                // [{"sku":"a","type":"t"},{"sku":""}] adds only "a".
                MRGSMap map = (MRGSMap) list.get(i);

                String sku = (String) map.get(J_SKU);

                if (MRGSStringUtils.isEmpty(sku)) {
                    throw new IllegalArgumentException("sku cannot be null or empty");
                }

                String type = (String) map.get(J_TYPE);

                if (MRGSStringUtils.isEmpty(type)) {
                    throw new IllegalArgumentException("type cannot be null or empty");
                }

                request.add(sku, type);
            } catch (Throwable thr) {
                MRGSLog.vp("Could not add product, cause: " + thr);
            }
        }

        return request;
    }
}
