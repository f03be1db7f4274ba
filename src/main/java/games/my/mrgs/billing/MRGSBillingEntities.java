/*
 * Holds the types exchanged with billing. The two request classes are built by the caller: one
 * lists the products to load and one describes a single purchase. The nested interfaces are the
 * answers to those requests, for a products request, a purchase and the store transaction behind a
 * purchase.
 */
package games.my.mrgs.billing;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.optional.Optional;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Requests and results exchanged with {@link MRGSBilling} and {@link MRGSBillingDelegate}.
 */
public final class MRGSBillingEntities {

    private MRGSBillingEntities() {
    }

    /**
     * Products to load: each item is a sku with its type ("cons", "noncons" or "subs").
     */
    public static final class MRGSBankProductsRequest {
        /**
         * Items are kept in insertion order, with at most one entry for each sku.
         */
        private final Set<MRGSPair<String, String>> items = new LinkedHashSet<>();

        public MRGSBankProductsRequest() {
        }

        /**
         * Adding a sku that is already listed replaces its type and moves it to the end. For
         * example, add("a","cons"), add("b","subs"), add("a","subs") leaves b=subs then a=subs.
         */
        public void add(@NonNull String sku, @NonNull String type) {
            for (MRGSPair<String, String> item : items) {
                if (item.first.equals(sku)) {
                    items.remove(item);
                    break;
                }
            }
            // Removing inside the loop is followed at once by break, so the iterator is never used
            // after the set changed.
            items.add(new MRGSPair<>(sku, type));
        }

        public boolean isEmpty() {
            return items.isEmpty();
        }

        @NonNull
        public Set<MRGSPair<String, String>> getItems() {
            // Returns the live set, so changes made through it change this request.
            return items;
        }

        @Override
        public String toString() {
            // Each item prints as " sku=type;", so two items give "MRGSBankProductsRequest{
            // a=cons; b=subs;}".
            StringBuilder sb = new StringBuilder("MRGSBankProductsRequest{");
            for (MRGSPair<String, String> item : items) {
                sb.append(' ').append(item.first).append('=').append(item.second).append(';');
            }
            return sb.append('}').toString();
        }
    }

    /**
     * Answer to a products request: the loaded products and the ids that were not found, or an error.
     */
    public interface MRGSBankProductsResponse {
        MRGSError getError();

        List<String> getInvalidItems();

        List<MRGSBillingProduct> getValidItems();

        boolean isError();
    }

    /**
     * One purchase: the product id with an optional developer payload; a non-empty old subscription id
     * asks to replace that subscription.
     */
    public static final class MRGSBankPurchaseRequest {
        private final String productId;
        private final String developerPayload;
        private String oldSubscriptionId;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        public MRGSBankPurchaseRequest(@NonNull String productId, @Nullable String developerPayload) {
            this.productId = productId;
            this.developerPayload = developerPayload;
        }

        public String getProductId() {
            return productId;
        }

        @NonNull
        public Optional<String> getDeveloperPayload() {
            return Optional.ofNullable(developerPayload);
        }

        /**
         * Only null counts as absent, so an empty payload string still counts as present.
         */
        public boolean hasDeveloperPayload() {
            return developerPayload != null;
        }

        public String getOldSubscriptionId() {
            return oldSubscriptionId;
        }

        public void setOldSubscriptionId(@Nullable String oldSubscriptionId) {
            this.oldSubscriptionId = oldSubscriptionId;
        }

        public String getObfuscatedAccountId() {
            return obfuscatedAccountId;
        }

        public void setObfuscatedAccountId(@Nullable String obfuscatedAccountId) {
            this.obfuscatedAccountId = obfuscatedAccountId;
        }

        public String getObfuscatedProfileId() {
            return obfuscatedProfileId;
        }

        public void setObfuscatedProfileId(@Nullable String obfuscatedProfileId) {
            this.obfuscatedProfileId = obfuscatedProfileId;
        }

        /**
         * Every request buys exactly one unit; there is no way to set another quantity.
         */
        public int getQuantity() {
            return 1;
        }

        @Override
        public String toString() {
            return "MRGSBankPurchaseRequest{productId='" + productId + "', developerPayload='" + developerPayload
                    + "', oldSubscriptionId='" + oldSubscriptionId + "'}";
        }
    }

    /**
     * Outcome of one purchase; {@link #getError()} is set when it failed or was cancelled.
     */
    public interface MRGSBankPurchaseResult {
        String getDeveloperPayload();

        MRGSError getError();

        String getProductId();

        MRGSBillingProduct getPurchaseItem();

        MRGSBankTransaction getTransaction();

        boolean isError();
    }

    /**
     * The store transaction of a purchase.
     */
    public interface MRGSBankTransaction {
        int getQuantity();

        String getRawPurchaseResult();

        String getSignature();

        String getTransactionId();

        boolean isFirstForApplication();

        boolean isFirstForDevice();

        boolean isFirstForUser();
    }
}
