package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;

/**
 * A module that adds to the integration check request and reads its result.
 */
public interface OnIntegrationInterceptor {
    /**
     * Called before the request is sent, so the module can add post params.
     */
    void onInterceptRequest(@NonNull CheckIntegrationRequest request);

    /**
     * Called with the server's findings.
     */
    void onIntegrationResult(@NonNull CheckIntegrationResult result);
}
