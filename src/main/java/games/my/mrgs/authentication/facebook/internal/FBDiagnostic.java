/*
 * Diagnostic report for the Facebook module. setParams records the configuration and initialized
 * marks that the implementation was created. The report strings are built from those two values.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Reports whether Facebook was configured and whether its implementation was created.
 */
public final class FBDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSFacebookAuthentication";

    private MRGSFacebookAuthParams params;
    private boolean isInitialized;

    private FBDiagnostic() {
    }

    public void setParams(MRGSFacebookAuthParams params) {
        this.params = params;
    }

    public void initialized() {
        isInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        return params != null;
    }

    @Override
    public String getIntegrationResult() {
        // isEnabled is true as soon as params are set, independent of isInitialized.
        return TAG + "{\n"
                + "\tisEnabled: " + hasSettings() + "\n"
                + "\tisInitialized: " + isInitialized + "\n"
                + '}';
    }

    @Override
    public String getSettingsInfo() {
        // With no params, the report shows the tag followed by "{ empty }" instead of a settings
        // dump.
        return params != null ? params.toString() : TAG + "{ empty }";
    }
}
