package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Outcome of MRGService#checkIntegration: a status and a text report.
 */
public interface MRGSIntegrationCheckResult {
    /**
     * DISABLED is a separate outcome, neither pass nor fail.
     */
    enum Status {
        PASSED,
        FAILED,
        DISABLED
    }

    @NonNull
    Status getStatus();

    @NonNull
    String getCheckResult();
}
