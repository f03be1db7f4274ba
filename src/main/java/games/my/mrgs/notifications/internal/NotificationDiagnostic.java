/*
 * Builds the notifications line of the integration report from NotificationCenterImpl's
 * initialized state, plus the server's answer map once onIntegrationResult has been called.
 */
package games.my.mrgs.notifications.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Integration report of the notifications.
 */
final class NotificationDiagnostic extends DiagnosticInfo {
    /**
     * Volatile because it is written by onIntegrationResult and read by getIntegrationResult,
     * which may run on different threads.
     */
    private volatile MRGSMap integrationResult;

    private NotificationDiagnostic() {
    }

    void onIntegrationResult(MRGSMap response) {
        integrationResult = response;
    }

    @Override
    public String getIntegrationResult() {
        return "MRGSNotifications: " + (NotificationCenterImpl.isInitialized() ? "initialized" : "not initialized")
                + (integrationResult != null ? ", server: " + integrationResult : "");
    }
}
