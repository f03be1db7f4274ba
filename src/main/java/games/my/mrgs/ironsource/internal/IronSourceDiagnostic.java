/*
 * Builds the ironSource line of the integration report from the implementation held by the
 * MRGSIronSource singleton; it shows that implementation's config, or "not started" when none has
 * been set yet.
 */
package games.my.mrgs.ironsource.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.ironsource.MRGSIronSource;

/**
 * Integration report of the ironSource module.
 */
final class IronSourceDiagnostic extends DiagnosticInfo {

    private IronSourceDiagnostic() {
    }

    @Override
    public String getIntegrationResult() {
        final IronSourceImpl base = ((IronSourceWrapper) MRGSIronSource.getInstance()).getBase();
        return "MRGSIronSource: " + (base == null ? "not started" : "config " + base.getConfig());
    }
}
