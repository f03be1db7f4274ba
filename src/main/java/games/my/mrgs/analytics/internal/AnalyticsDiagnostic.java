/*
 * Collects the AppsFlyer setup state through setters and reports it as diagnostic text. Settings
 * count as present only once setParams has received a non-null value. The integration report lists
 * the enabled flag and the two forwarding flags. The forwarding flags can only be switched on,
 * never back off.
 */
package games.my.mrgs.analytics.internal;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Reports whether AppsFlyer was configured and initialized and which forwarding is on.
 */
final class AnalyticsDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSAppsFlyer";

    private MRGSAppsFlyerParams params;
    private boolean isEnabled;
    private boolean isForwardPaymentsEnabled;
    private boolean isForwardMetricsEnabled;

    private AnalyticsDiagnostic() {
    }

    public void setParams(MRGSAppsFlyerParams params) {
        this.params = params;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void forwardPaymentsEnabled() {
        this.isForwardPaymentsEnabled = true;
    }

    public void forwardMetricsEnabled() {
        this.isForwardMetricsEnabled = true;
    }

    @Override
    public boolean hasSettings() {
        // Reads false until setParams gets a value, and again if it is later given null.
        return params != null;
    }

    @Override
    public String getIntegrationResult() {
        // Example with everything on: MRGSAppsFlyer{ then tab-indented lines isEnabled: true,
        // forwardPayments: true and forwardMetrics: true, each ending in a newline, then a closing
        // brace.
        return TAG + "{\n"
                + "\tisEnabled: " + isEnabled + "\n"
                + "\tforwardPayments: " + isForwardPaymentsEnabled + "\n"
                + "\tforwardMetrics: " + isForwardMetricsEnabled + "\n"
                + '}';
    }

    @Override
    public String getSettingsInfo() {
        // Without params the text is "MRGSAppsFlyer{ empty }".
        return params != null ? params.toString() : TAG + "{ empty }";
    }
}
