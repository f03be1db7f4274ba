/*
 * Immutable result of a products request, holding a numeric code and a message. Only its nested
 * builder can create one: the setters chain, and build copies the builder's current values.
 */
package games.my.mrgs.billing.internal;

/**
 * Response for Products request
 */
public final class BillingResponse {
    private final int code;
    private final String message;

    public final int getCode() {
        return code;
    }

    public final String getMessage() {
        return message;
    }

    /**
     * Private, so every instance comes from BillingResponseBuilder.build and reflects the
     * builder's values at that moment.
     */
    private BillingResponse(BillingResponseBuilder builder){
        code = builder.code;
        message = builder.message;
    }

    /**
     * Builder for {@link BillingResponse}
     */
    public static final class BillingResponseBuilder {
        // Optional parameters - initialized to default values
        private int code;
        /**
         * The message defaults to an empty string rather than null unless setMessage passes null;
         * if setCode is never called, the code stays 0.
         */
        private String message = "";

        /**
         * BillingResponseBuilder constructor
         */
        BillingResponseBuilder() {}

        public final BillingResponseBuilder setCode(int code) {
            this.code = code;
            return this;
        }

        public final BillingResponseBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public final BillingResponse build() {
            return new BillingResponse(this);
        }

    }
}
