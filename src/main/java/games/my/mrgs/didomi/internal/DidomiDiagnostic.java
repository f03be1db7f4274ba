/*
 * Diagnostic report for the Didomi integration: a tagged block stating whether the Didomi SDK
 * instance is ready.
 */
package games.my.mrgs.didomi.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

import io.didomi.sdk.Didomi;

final class DidomiDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSDidomi";

    @Override
    public String getIntegrationResult() {
        return TAG + "{\n" +
                "\tisReady: " + Didomi.getInstance().isReady() + "\n" +
                '}';
    }
}
