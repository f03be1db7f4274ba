/*
 * Holds one store transaction: transaction ID, raw purchase JSON, signature and quantity. Two
 * factories fill it, one from a Google Play Purchase and one from an Amazon PurchaseResponse.
 * Quantity defaults to 1, and all three "first" flags are always false.
 */
package games.my.mrgs.billing;

import com.amazon.device.iap.model.PurchaseResponse;
import com.android.billingclient.api.Purchase;

import games.my.mrgs.MRGS;
import games.my.mrgs.utils.MRGSStringUtils;

public final class PurchaseDetails implements MRGSBillingEntities.MRGSBankTransaction {
    private String rawPurchaseResult;
    private String signature;
    private String transactionId;
    /**
     * fromPurchaseResponse never sets this, so Amazon transactions always report quantity 1.
     */
    private int quantity = 1;

    public final void setSignature(String signature) {
        this.signature = signature;
    }

    public final void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
    public final int getQuantity() {
        return this.quantity;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
    public final String getRawPurchaseResult() {
        return this.rawPurchaseResult;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
    public final String getSignature() {
        return this.signature;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
    public final String getTransactionId() {
        return this.transactionId;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
    public final boolean isFirstForApplication() {
        return false;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
    public final boolean isFirstForDevice() {
        return false;
    }

    @Override // games.my.mrgs.billing.MRGSBillingEntities.MRGSBankTransaction
    public final boolean isFirstForUser() {
        return false;
    }

    public final void setRawPurchaseResult(String rawPurchaseResult) {
        this.rawPurchaseResult = rawPurchaseResult;
    }

    public final void setQuantity(int quantity) {
        this.quantity = quantity;
    }

    public static PurchaseDetails fromPurchase(Purchase purchase) {
        String id;
        PurchaseDetails details = new PurchaseDetails();
        // Only the first SKU is used, and an empty SKU list throws IndexOutOfBoundsException.
        String sku = purchase.getSkus().get(0);
        if ("android.test.purchased".equals(sku) || "android.test.reward".equals(sku)) {
            // Test SKUs get a fresh ID made from the generated unique ID followed by the Unix
            // time, so repeated test purchases do not share an ID.
            id = MRGS.generateUniqueId() + MRGS.timeUnix();
        } else {
            // The order ID is preferred. If it is empty, the ID is an MD5 of SKU + purchase time +
            // token concatenated, for example "gems" + 1700000000000 + "tok" hashed, which stays
            // stable for the same purchase.
            id = MRGSStringUtils.isEmpty(purchase.getOrderId()) ? MRGS.md5(sku + purchase.getPurchaseTime() + purchase.getPurchaseToken()) : purchase.getOrderId();
        }
        details.setTransactionId(id);
        details.setRawPurchaseResult(purchase.getOriginalJson());
        details.setSignature(purchase.getSignature());
        details.setQuantity(purchase.getQuantity());
        return details;
    }

    /**
     * Only the receipt ID and the receipt JSON are copied; the signature stays null and the
     * quantity stays 1.
     */
    public static PurchaseDetails fromPurchaseResponse(PurchaseResponse response) {
        PurchaseDetails details = new PurchaseDetails();
        details.setTransactionId(response.getReceipt().getReceiptId());
        details.setRawPurchaseResult(response.getReceipt().toJSON().toString());
        return details;
    }
}
