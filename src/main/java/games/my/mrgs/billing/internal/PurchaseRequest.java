/*
 * Carries the values needed to open the purchase screen for one product: the product, the app and
 * user ids, the payload, the auth token, device and locale data, the app version, and store
 * details. A builder checks the product, the app id, the user id and the payload size; all other
 * fields are optional and may stay null. DefaultBillingClient copies each getter's value into the
 * bundle it sends to the billing activity.
 */
package games.my.mrgs.billing.internal;

public final class PurchaseRequest {

    private final ProductDetailsJson product;
    private final String             appId;
    private final String             userId;
    private final String             developerPayload;
    private final String             mygamesAuthToken;
    private final String             deviceId;
    private final String             country;
    private final String             language;
    private final String             appVersionName;
    private final String             appVersionCode;
    /**
     * Stored by setAppStoreTitle and returned by getAppStoreTitleKey; the client writes it under
     * "app_store_title_key".
     */
    private final String             appStoreTitle;
    private final String             appsFlyerId;


    public static Builder newBuilder() {
        return new Builder();
    }

    public final String getAppId() {
        return appId;
    }

    /**
     * Kept as a string, not an int, so it goes into the bundle with putString like every other
     * field.
     */
    public final String getAppVersionCode() {
        return appVersionCode;
    }

    public final String getAppVersionName() {
        return appVersionName;
    }

    public final String getAppsFlyerId() {
        return appsFlyerId;
    }

    public final String getCountry() {
        return country;
    }

    public final String getDeveloperPayload() {
        return developerPayload;
    }

    public final String getDeviceId() {
        return deviceId;
    }

    public final String getLanguage() {
        return language;
    }

    public final String getMygamesAuthToken() {
        return mygamesAuthToken;
    }

    /**
     * The product supplies both the product id and the market link sent to the billing activity.
     */
    public final ProductDetailsJson getProduct() {
        return product;
    }

    public final String getAppStoreTitleKey() {
        return appStoreTitle;
    }

    public final String getUserId() {
        return userId;
    }

    /**
     * Copies each builder field once, so later changes to the builder do not affect a request that
     * has already been built.
     */
    private PurchaseRequest(Builder builder) {
        this.product = builder.product;
        this.appId = builder.appId;
        this.userId = builder.userId;
        this.developerPayload = builder.developerPayload;
        this.mygamesAuthToken = builder.mygamesAuthToken;
        this.deviceId = builder.deviceId;
        this.country = builder.country;
        this.language = builder.language;
        this.appVersionName = builder.appVersionName;
        this.appVersionCode = builder.appVersionCode;
        this.appStoreTitle = builder.appStoreTitle;
        this.appsFlyerId = builder.appsFlyerId;
    }


    /**
     * The setters accept any value, including null, and return the builder for chaining. Nothing
     * is checked until build().
     */
    public static final class Builder {

        /**
         * Required; build() rejects a null product.
         */
        private ProductDetailsJson product;
        /**
         * Required; it must be non-null and non-empty.
         */
        private String appId;
        /**
         * Required; it must be non-null and non-empty.
         */
        private String userId;
        /**
         * Optional, but limited to 255 bytes when it is set.
         */
        private String developerPayload;
        private String mygamesAuthToken;
        private String deviceId;
        private String country;
        private String language;
        private String appVersionName;
        private String appVersionCode;
        private String appStoreTitle;
        private String appsFlyerId;

        private Builder() {
        }

        public final Builder setProduct(ProductDetailsJson product) {
            this.product = product;
            return this;
        }

        public final Builder setAppVersionCode(String appVersionCode) {
            this.appVersionCode = appVersionCode;
            return this;
        }

        public final Builder setAppVersionName(String appVersionName) {
            this.appVersionName = appVersionName;
            return this;
        }

        public final Builder setAppsFlyerId(String appsFlyerId) {
            this.appsFlyerId = appsFlyerId;
            return this;
        }

        public final Builder setCountry(String country) {
            this.country = country;
            return this;
        }

        public final Builder setDeveloperPayload(String developerPayload) {
            this.developerPayload = developerPayload;
            return this;
        }

        public final Builder setDeviceId(String deviceId) {
            this.deviceId = deviceId;
            return this;
        }

        public final Builder setLanguage(String language) {
            this.language = language;
            return this;
        }

        public final Builder setMygamesAuthToken(String mygamesAuthToken) {
            this.mygamesAuthToken = mygamesAuthToken;
            return this;
        }

        public final Builder setAppStoreTitle(String appStoreTitle) {
            this.appStoreTitle = appStoreTitle;
            return this;
        }

        public final Builder setUserId(String userId) {
            this.userId = userId;
            return this;
        }

        public final Builder setAppId(String appId) {
            this.appId = appId;
            return this;
        }

        /**
         * Checks run in the order product, app id, user id, payload, and the first failure throws.
         */
        public final PurchaseRequest build() {
            if (this.product == null) {
                throw new IllegalArgumentException("Product cannot be null.");
            }
            if (appId == null || appId.length() == 0) {
                throw new IllegalArgumentException("Application id cannot be null or empty");
            }
            if (userId == null || userId.length() == 0) {
                throw new IllegalArgumentException("UserId cannot be null or empty.");
            }
            // The limit counts encoded bytes in the default charset (UTF-8 on Android), not
            // characters. For example, 255 ASCII letters pass, while 128 two-byte letters make 256
            // bytes and fail. Unlike the other checks, this one throws IllegalStateException.
            if (developerPayload != null && developerPayload.getBytes().length > 255) {
                throw new IllegalStateException("developerPayload length exceeded (MAX 255).");
            }

            return new PurchaseRequest(this);
        }

    }

}
