/*
 * Reports whether billing was turned on for the integration check. The flag starts false, and
 * billingEnabled can only turn it on.
 */
package games.my.mrgs.internal.integration;

/**
 * Core part of the integration report.
 */
public final class CoreDiagnostic extends DiagnosticInfo {
    private boolean billingEnabled;

    private CoreDiagnostic() {
    }

    public void billingEnabled() {
        billingEnabled = true;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSCore{\n\tisBillingEnabled: " + billingEnabled + "\n}";
    }
}
