/*
 * Reports a fixed "started" line for MyGames support, whatever the support's actual state.
 */
package games.my.mrgs.support.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Integration report of MyGames support.
 */
final class SupportDiagnostic extends DiagnosticInfo {

    private SupportDiagnostic() {
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSMyGamesSupport: started";
    }
}
