package games.my.mrgs.internal.integration;

/**
 * One module's part of the integration report. Subclasses are created by
 * {@link MRGSIntegrationCheck#getDiagnosticInfo} through their no-argument constructor.
 */
public abstract class DiagnosticInfo {

    /**
     * The module's block of the report, e.g. "MRGSCore{...}".
     */
    public abstract String getIntegrationResult();

    /**
     * Advice text; any text makes the integration check FAILED.
     */
    public String getRecommendations() {
        return "";
    }

    /**
     * By default a module has no settings part.
     */
    public boolean hasSettings() {
        return false;
    }

    public String getSettingsInfo() {
        return "";
    }
}
