/*
 * Turns a loaded product into a transaction by copying its stored transaction ID and original JSON
 * into a new PurchaseDetails. Any product that is not a PlaceholderProduct gives null, so callers
 * must check the result.
 */
package games.my.mrgs.billing;

final class PurchaseDetailsFactory {
    public static PurchaseDetails fromProduct(MRGSBillingProduct product) {
        if (product instanceof PlaceholderProduct) {
            PlaceholderProduct placeholderProduct = (PlaceholderProduct) product;
            PurchaseDetails purchase = new PurchaseDetails();
            purchase.setTransactionId(placeholderProduct.transactionId);
            purchase.setRawPurchaseResult(placeholderProduct.originalJson);
            return purchase;
        }
        return null;
    }
}
