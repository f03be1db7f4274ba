/*
 * Carries the result of one purchase attempt to billing delegates: the product ID, optional
 * product, transaction, error and developer payload. Success or failure depends only on whether
 * error is set. The deprecated constructors take the product ID explicitly, so the product may be
 * null. The newer ones read it from the product's SKU. All fields are public and mutable after
 * construction.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSError;

public final class PurchaseEvent implements MRGSBillingEntities.MRGSBankPurchaseResult {

    /**
     * A non-null value marks the event as failed through isError.
     */
    public MRGSError error;

    public String productId;

    /**
     * Can be null when one of the deprecated constructors is used, as DefaultBilling does for
     * purchases that fail before a product is known.
     */
    public MRGSBillingProduct purchaseItem;
    public MRGSBillingEntities.MRGSBankTransaction transaction;

    public String developerPayload;

    /**
     * Both transaction and error can be set here, so isError may be true even when a transaction
     * is present.
     */
    @Deprecated
    public PurchaseEvent(String productId, MRGSBillingProduct purchaseItem, PurchaseDetails transaction, MRGSBillingError error, String developerPayload) {
        this.productId = productId;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    @Deprecated
    public PurchaseEvent(String productId, MRGSBillingProduct purchaseItem, PurchaseDetails transaction, String developerPayload) {
        this.productId = productId;
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    @Deprecated
    public PurchaseEvent(String productId, MRGSBillingProduct purchaseItem, MRGSBillingError error, String developerPayload) {
        this.productId = productId;
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    /**
     * purchaseItem must be non-null; its SKU becomes productId, and null throws
     * NullPointerException.
     */
    public PurchaseEvent(MRGSBillingProduct purchaseItem, MRGSBillingEntities.MRGSBankTransaction transaction, MRGSError error, String developerPayload) {
        this.productId = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public PurchaseEvent(MRGSBillingProduct purchaseItem, MRGSBillingError error, String developerPayload) {
        this.productId = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.error = error;
        this.developerPayload = developerPayload;
    }

    public PurchaseEvent(MRGSBillingProduct purchaseItem, MRGSBillingEntities.MRGSBankTransaction transaction, String developerPayload) {
        this.productId = purchaseItem.getSku();
        this.purchaseItem = purchaseItem;
        this.transaction = transaction;
        this.developerPayload = developerPayload;
    }

    /**
     * Null becomes "", but toString below prints the raw field, which can show null.
     */
    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
    public final String getDeveloperPayload() {
        String payload = this.developerPayload;
        return payload == null ? "" : payload;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
    public final MRGSError getError() {
        return this.error;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
    public final String getProductId() {
        return this.productId;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
    public final MRGSBillingProduct getPurchaseItem() {
        return this.purchaseItem;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
    public final MRGSBillingEntities.MRGSBankTransaction getTransaction() {
        return this.transaction;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankPurchaseResult
    public final boolean isError() {
        return this.error != null;
    }

    @Override
    public final String toString() {
        return "MRGSBankPurchaseResult{productIdentifier='" + this.productId + "', purchaseItem=" + this.purchaseItem + ", transaction=" + this.transaction + ", error=" + this.error + ", developerPayload='" + this.developerPayload + "'}";
    }
}
