/*
 * Wraps the checkIntegration response map as given and reads its fields on each call. Text getters
 * turn a missing key into an empty string, and flag getters into false.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;

/**
 * The server's findings in a "checkIntegration" answer ("response" object): invalid_platform,
 * empty_payments_secret (1 or 0), invalid_payments_settings (text), application_id.
 */
public final class CheckIntegrationResult {
    private final MRGSMap originalResponse;

    private CheckIntegrationResult(MRGSMap originalResponse) {
        this.originalResponse = originalResponse;
    }

    public static CheckIntegrationResult fromMap(MRGSMap response) {
        return new CheckIntegrationResult(response);
    }

    public boolean isInvalidPlatform() {
        return isSet("invalid_platform");
    }

    public boolean isEmptyPaymentsSecret() {
        return isSet("empty_payments_secret");
    }

    public String getInvalidPaymentsSettings() {
        Object value = originalResponse.get("invalid_payments_settings");
        // A missing key gives "" rather than null, so callers can test the result for emptiness.
        return value != null ? value.toString() : "";
    }

    public String getApplicationId() {
        Object value = originalResponse.get("application_id");
        return value != null ? value.toString() : "";
    }

    public MRGSMap getOriginalResponse() {
        return originalResponse;
    }

    private boolean isSet(String key) {
        Object value = originalResponse.get(key);
        // A flag is set only when its string form is exactly "1" or "true". For example, 1, "1"
        // and true count as set, while 0, "yes", "TRUE" and a missing key do not.
        return value != null && ("1".equals(value.toString()) || "true".equals(value.toString()));
    }
}
