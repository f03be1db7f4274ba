/*
 * Subclasses fill three maps in their constructors and setters, and build wraps them under the
 * keys GET, POST and SENDING_PARAMS. The maps are placed into the result as they are, so changes
 * made after build also show in the built map. BankCheckReceipt setters return this, so calls can
 * be chained.
 */
package games.my.mrgs.internal;

import games.my.mrgs.MRGSMap;

/**
 * A legacy transfer manager request: GET (holds "action"), POST and SENDING_PARAMS parts.
 */
public class MRGSRequest {
    protected final MRGSMap mGet = new MRGSMap();
    protected final MRGSMap mPost = new MRGSMap();
    protected final MRGSMap mSendingParams = new MRGSMap();

    /**
     * Only subclasses or classes in this package can create a request.
     */
    protected MRGSRequest() {
    }

    public MRGSMap build() {
        MRGSMap request = new MRGSMap();
        request.put("GET", mGet);
        request.put("POST", mPost);
        // An empty SENDING_PARAMS part is left out of the built map.
        if (mSendingParams.size() > 0) {
            request.put("SENDING_PARAMS", mSendingParams);
        }
        return request;
    }

    @Override
    public String toString() {
        // Builds a new outer map each time it is called.
        return String.valueOf(build());
    }

    /**
     * Receipt of a purchase for the server to check. The product part goes to POST "product";
     * store-specific data goes to SENDING_PARAMS, where the answer handlers read it back.
     */
    public static class BankCheckReceipt extends MRGSRequest {
        /**
         * Added to POST in the constructor; the setters then fill this same map in place.
         */
        private final MRGSMap product = new MRGSMap();

        public BankCheckReceipt(boolean paymentStatOnly) {
            mGet.put("action", "BankCheckReceipt");
            mPost.put("platform", "Android");
            mPost.put("product", product);
            mSendingParams.put("SEND_NOW", true);
            mSendingParams.put("SECURE", true);
            // These three sending params are fixed when the receipt is created.
            mSendingParams.put("PAYMENT_STAT_ONLY", paymentStatOnly);
        }

        public BankCheckReceipt setPrice(String price) {
            product.put("price", price);
            return this;
        }

        /**
         * Both overloads write "price", so the last call wins. Only this one also records a
         * currency.
         */
        public BankCheckReceipt setPrice(double price, String currency) {
            product.put("price", price);
            product.put("localeIdentifier", currency);
            return this;
        }

        public BankCheckReceipt addOfferPrice(String price) {
            product.put("offerPrice", price);
            return this;
        }

        /**
         * Like setPrice, both overloads share "offerPrice", and the last call wins.
         */
        public BankCheckReceipt addOfferPrice(double price, String currency) {
            product.put("offerPrice", price);
            product.put("offerLocaleIdentifier", currency);
            return this;
        }

        public BankCheckReceipt setProductDescription(String description) {
            product.put("localizedDescription", description);
            return this;
        }

        public BankCheckReceipt setProductTitle(String title) {
            product.put("localizedTitle", title);
            return this;
        }

        /**
         * The SKU is written to three places: the product's identifier, POST transactionIdentifier
         * and GET sq.
         */
        public BankCheckReceipt setProductSku(String sku) {
            product.put("productIdentifier", sku);
            mPost.put("transactionIdentifier", sku);
            mGet.put("sq", sku);
            return this;
        }

        public BankCheckReceipt setProductType(String type) {
            product.put("type", type);
            return this;
        }

        public BankCheckReceipt setTransactionReceipt(String receipt) {
            mPost.put("transactionReceipt", receipt);
            return this;
        }

        public BankCheckReceipt setTransactionId(String transactionId) {
            mPost.put("transactionId", transactionId);
            return this;
        }

        public BankCheckReceipt setDeveloperPayload(String developerPayload) {
            mPost.put("developerPayload", developerPayload);
            return this;
        }

        public BankCheckReceipt setQuantity(int quantity) {
            mPost.put("quantity", quantity);
            // Quantity goes to both POST and SENDING_PARAMS.
            mSendingParams.put("quantity", quantity);
            return this;
        }

        public BankCheckReceipt setBilling(String billing) {
            mPost.put("billing", billing);
            return this;
        }

        public BankCheckReceipt setUserId(String userId) {
            mPost.put("userId", userId);
            return this;
        }

        public BankCheckReceipt setPromoFlag(boolean promo) {
            // The flag is sent as a number: true gives 1, false gives 0.
            mPost.put("promo", promo ? 1 : 0);
            return this;
        }

        public BankCheckReceipt setCarrierId(String carrierId) {
            mPost.put("carrierId", carrierId);
            return this;
        }

        public BankCheckReceipt setGooglePurchaseInfo(String item, String purchaseData, String signature) {
            // Google data goes only into SENDING_PARAMS, not into POST.
            mSendingParams.put("GOOGLE_ITEM", item);
            mSendingParams.put("GOOGLE_DATA", purchaseData);
            mSendingParams.put("GOOGLE_SIGNATURE", signature);
            return this;
        }

        public BankCheckReceipt setHuaweiPurchaseInfo(String productId, String orderId, String type, int priceMicros, String currency) {
            // The int price in micros is widened to long for storeItem; for example, 990000 micros
            // is 0.99 of the currency.
            mSendingParams.put("HUAWEI_ITEM", storeItem(productId, orderId, type, priceMicros, currency));
            return this;
        }

        public BankCheckReceipt setOneStorePurchaseInfo(String productId, String orderId, String type, long priceMicros, String currency) {
            mSendingParams.put("ONESTORE_ITEM", storeItem(productId, orderId, type, priceMicros, currency));
            return this;
        }

        /**
         * Builds the shared item layout that Huawei and OneStore place under different keys.
         */
        private static MRGSMap storeItem(String productId, String orderId, String type, long priceMicros, String currency) {
            MRGSMap item = new MRGSMap();
            item.put("productId", productId);
            item.put("transaction_id", orderId);
            item.put("price_amount_micros", priceMicros);
            item.put("price_currency_code", currency);
            item.put("type", type);
            return item;
        }
    }
}
