/*
 * Collects integration status for the Google Play Games module. setParams records the configured
 * parameters and initialized marks startup as done, and the report methods read those two values
 * back. Settings count as present whenever the params are non-null.
 */
package games.my.mrgs.authentication.google.play.internal;

import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class GooglePlayGamesDiagnostic extends DiagnosticInfo {
    private static final String TAG = "MRGSAuthenticationGooglePlay";

    private MRGSGooglePlayGamesParams googleGamesParams;
    /**
     * Starts false and is only ever set to true; nothing in this class resets it.
     */
    private boolean isGooglePlayInitialized;

    /**
     * Private constructor; the one instance is created by reflection in
     * MRGSIntegrationCheck.getDiagnosticInfo.
     */
    private GooglePlayGamesDiagnostic() {

    }

    public void setParams(MRGSGooglePlayGamesParams googleGamesParams) {
        this.googleGamesParams = googleGamesParams;
    }

    public void initialized() {
        this.isGooglePlayInitialized = true;
    }

    @Override
    public boolean hasSettings() {
        return googleGamesParams != null;
    }

    @Override
    public String getIntegrationResult() {
        return TAG + "{\n"
                + "\tisEnabled: " + hasSettings() + "\n"
                + "\tisInitialized: " + isGooglePlayInitialized + "\n"
                + '}';
    }

    @Override
    public String getSettingsInfo() {
        // Without params, the settings text is the tag followed by an empty marker.
        return googleGamesParams != null ? googleGamesParams.toString() : TAG + "{ empty }";
    }
}
