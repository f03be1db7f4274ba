/*
 * An immutable pair of a check status and its report text, handed out through the public
 * MRGSIntegrationCheckResult type.
 */
package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSIntegrationCheckResult;

public final class IntegrationCheckResult implements MRGSIntegrationCheckResult {
    private final Status status;
    private final String checkResult;

    private IntegrationCheckResult(Status status, String checkResult) {
        this.status = status;
        this.checkResult = checkResult;
    }

    public static MRGSIntegrationCheckResult newInstance(Status status, String checkResult) {
        return new IntegrationCheckResult(status, checkResult);
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

    @NonNull
    @Override
    public String getCheckResult() {
        return checkResult;
    }

    @Override
    public String toString() {
        // Puts the status first, then ": ", then the report text.
        return status + ": " + checkResult;
    }
}
