/*
 * Builds the checkIntegration server request. Modules add their own POST fields through
 * addPostParam before the request is sent.
 */
package games.my.mrgs.internal.integration;

import games.my.mrgs.internal.MRGSRequest;

/**
 * The "checkIntegration" request: the platform in POST, plus what modules add.
 */
public final class CheckIntegrationRequest extends MRGSRequest {

    private CheckIntegrationRequest(String platformName) {
        mGet.put("action", "checkIntegration");
        mPost.put("platform", platformName);
        mSendingParams.put("SEND_NOW", true);
    }

    public static CheckIntegrationRequest createRequest(String platformName) {
        return new CheckIntegrationRequest(platformName);
    }

    public void addPostParam(String key, Object value) {
        mPost.put(key, value);
    }
}
