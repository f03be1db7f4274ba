/*
 * Records each MRGSBilling delegate callback as a string, so tests can poll for one with has or
 * compare the whole list.
 */
package games.my.mrgs.billing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Keeps every callback a game's delegate receives, as "kind:productId:error". */
final class RecordingDelegate implements MRGSBillingDelegate {
    /**
     * Copy-on-write lets has iterate while callbacks add entries from another thread.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    /**
     * Volatile so a polling test sees the latest response; both products callbacks set it.
     */
    volatile MRGSBillingEntities.MRGSBankProductsResponse products;

    private void add(String kind, MRGSBillingEntities.MRGSBankPurchaseResult r) {
        // A missing error gives empty text, so a success reads like success:gem: with a trailing
        // colon.
        events.add(kind + ":" + r.getProductId() + ":" + (r.getError() == null ? "" : r.getError().getErrorText()));
    }

    boolean has(String prefix) {
        return events.stream().anyMatch(e -> e.startsWith(prefix));
    }

    @Override public void onReceiveProductsResponse(MRGSBillingEntities.MRGSBankProductsResponse r) { products = r; events.add("products"); }
    @Override public void onReceiveProductsError(MRGSBillingEntities.MRGSBankProductsResponse r) { products = r; events.add("productsError:" + r.getError().getErrorText()); }
    @Override public void onReceiveSuccessfulPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { add("success", r); }
    @Override public void onReceiveFailedPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { add("failed", r); }
    @Override public void onReceiveCancelledPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { add("cancelled", r); }
    @Override public void onReceivePendingPurchase(MRGSBillingEntities.MRGSBankPurchaseResult r) { add("pending", r); }
    @Override public void onTransactionsRestoreCompleted() { events.add("restored"); }
}
