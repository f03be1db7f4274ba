/*
 * Diagnostic report for the Firebase module: a tagged block with the enabled flag. The flag reads
 * false until setEnabled(true) is called on this object.
 */
package games.my.mrgs.firebase.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Reports whether the Firebase module started.
 */
final class FirebaseDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSFirebase";

    private boolean isEnabled;

    private FirebaseDiagnostic() {
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    @Override
    public String getIntegrationResult() {
        return TAG + "{\n"
                + "\tisEnabled: " + isEnabled + "\n"
                + '}';
    }
}
