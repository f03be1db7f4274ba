/*
 * Feeds the diagnostic report for the authentication module. The params are stored by setParams
 * and the integration check's answer by onIntegrationResult. The getters then format whichever of
 * the two is set, and either may still be null when the report is built.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Reports the MyGames settings and what the integration check answered about them.
 */
final class AuthDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSAuthentication";

    private MRGSMyGamesAuthParams params;
    private MRGSMap integrationResponse;

    private AuthDiagnostic() {
    }

    void setParams(MRGSMyGamesAuthParams params) {
        this.params = params;
    }

    void onIntegrationResult(MRGSMap response) {
        this.integrationResponse = response;
    }

    @Override
    public boolean hasSettings() {
        // The MyGames settings count as present once setParams has been called with non-null
        // params.
        return params != null;
    }

    @Override
    public String getIntegrationResult() {
        // An integration response that has not arrived yet prints as "null" in this block.
        return TAG + "{\n"
                + "\tisMyGamesEnabled: " + hasSettings() + "\n"
                + "\tintegrationResponse: " + integrationResponse + "\n"
                + '}';
    }

    @Override
    public String getSettingsInfo() {
        // Without params, the report shows the tag followed by "{ empty }" instead of settings.
        return params != null ? params.toString() : TAG + "{ empty }";
    }
}
