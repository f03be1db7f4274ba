/*
 * Reports the recommendations module's integration state as a fixed text block in which isEnabled
 * always reads true.
 */
package games.my.mrgs.recsys.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

public final class RecSysDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSRecSys";

    @Override
    public String getIntegrationResult() {
        return TAG + "{\n" +
                "\tisEnabled: " + "true" + "\n" +
                '}';
    }
}
