/*
 * Builds the showcase line of the integration report from the MRGSShowcaseImpl singleton. For
 * example, a failed first load gives "MRGSShowcase: no content, last error: " followed by the
 * error text.
 */
package games.my.mrgs.showcase.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;
import games.my.mrgs.showcase.MRGSShowcase;

/**
 * Integration report of the showcase.
 */
final class ShowcaseDiagnostic extends DiagnosticInfo {

    private ShowcaseDiagnostic() {
    }

    @Override
    public String getIntegrationResult() {
        final MRGSShowcaseImpl showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
        return "MRGSShowcase: " + (showcase.getContent() != null ? "content loaded" : "no content")
                + (showcase.getLastError() != null ? ", last error: " + showcase.getLastError() : "");
    }
}
