/*
 * Records billing lifecycle events as metrics through MRGSMetrics.addMetric. Each public static
 * hook belongs to one point of the product loading, purchase, validation or consume flow. The last
 * metric each hook sends carries, as its final argument, the objectId of the matching private
 * state enum; most hooks first send one or two metrics with values fixed for that event. The class
 * holds no state, so hooks can be called in any order and any number of times.
 */
package games.my.mrgs.billing;

import games.my.mrgs.MRGSMetrics;

/**
 * Logging billing actions details.
 */
public final class BillingMetrics {
    /**
     * Purchase states use object ids 200 to 206. The hundreds digit separates the groups: 100 for
     * product loading, 300 for validation and 400 for consuming.
     */
    private enum PurchasingState {
        START(200),
        PURCHASED(201),
        PENDING(202),
        CANCELED(203),
        RESTORED(204),
        FAILED(205),
        REFUNDED(206);


        /**
         * Passed as the last argument of addMetric. The four enums use disjoint ranges for this
         * slot.
         */
        final int objectId;

        PurchasingState(int objectId) {
            this.objectId = objectId;
        }
    }

    private enum ValidationState {
        START(300),
        VALID(301),
        INVALID(302),
        FAILED(303);


        final int objectId;

        ValidationState(int objectId) {
            this.objectId = objectId;
        }
    }

    private enum ConsumingState {
        FAILED(400);

        final int objectId;

        ConsumingState(int objectId) {
            this.objectId = objectId;
        }
    }

    private enum ProductLoadingState {
        LOADING_FAILED(100);

        final int objectId;

        ProductLoadingState(int objectId) {
            this.objectId = objectId;
        }
    }

    public static void onProductLoadingFailed() {
        MRGSMetrics.addMetric(-2, 1, 0, ProductLoadingState.LOADING_FAILED.objectId);
    }

    public static void onValidationStarted() {
        // Validation start sends two metrics: one with values fixed for this event, then one
        // carrying ValidationState.START's id 300.
        MRGSMetrics.addMetric(-2, 1, 6, 6);
        MRGSMetrics.addMetric(-2, 1, 0, ValidationState.START.objectId);
    }

    public static void onValidationValid() {
        MRGSMetrics.addMetric(-2, 1, 8, 8);
        MRGSMetrics.addMetric(-2, 1, 0, ValidationState.VALID.objectId);
    }

    public static void onValidationInvalid() {
        MRGSMetrics.addMetric(-2, 1, 0, 9);
        MRGSMetrics.addMetric(-2, 1, 0, ValidationState.INVALID.objectId);
    }

    public static void onValidationFailed() {
        MRGSMetrics.addMetric(-2, 1, 10, 10);
        MRGSMetrics.addMetric(-2, 1, 0, ValidationState.FAILED.objectId);
    }

    public static void onPurchaseStarted() {
        MRGSMetrics.addMetric(-2, 1, 1, 1);
        // Purchase start is the only hook that sends three metrics: two with event-specific
        // values, then the state id 200.
        MRGSMetrics.addMetric(-2, 1, 0, 2);
        MRGSMetrics.addMetric(-2, 1, 0, PurchasingState.START.objectId);
    }

    public static void onPurchased() {
        MRGSMetrics.addMetric(-2, 1, 1, 3);
        MRGSMetrics.addMetric(-2, 1, 0, PurchasingState.PURCHASED.objectId);
    }

    public static void onPurchasePending() {
        MRGSMetrics.addMetric(-2, 1, 4, 6);
        MRGSMetrics.addMetric(-2, 1, 0, PurchasingState.PENDING.objectId);
    }

    public static void onPurchaseCanceled() {
        MRGSMetrics.addMetric(-2, 1, 2, 12);
        MRGSMetrics.addMetric(-2, 1, 0, PurchasingState.CANCELED.objectId);
    }

    public static void onPurchaseRestored() {
        MRGSMetrics.addMetric(-2, 1, 3, 5);
        MRGSMetrics.addMetric(-2, 1, 0, PurchasingState.RESTORED.objectId);
    }

    public static void onPurchaseFailed() {
        MRGSMetrics.addMetric(-2, 1, 2, 4);
        MRGSMetrics.addMetric(-2, 1, 0, PurchasingState.FAILED.objectId);
    }

    public static void onConsumeFailed() {
        // Consume failure sends only its state id 400, with no preceding event metric.
        MRGSMetrics.addMetric(-2, 1, 0, ConsumingState.FAILED.objectId);
    }
}
