/*
 * Transfer-manager delegate that turns the outcome of a profile request into a
 * MyGamesSupportImpl.onProfileAnswer call: uploadFinished parses the server's reply, and
 * uploadFailed passes the transport error straight through.
 */
package games.my.mrgs.support.internal.api;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.internal.MyGamesSupportImpl;
import games.my.mrgs.utils.MRGSJson;

/**
 * Reads the answer to a profile request: a reply with "errorText", a failed request or one
 * without "response" is an error.
 */
class ProfileAnswerHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private final MyGamesSupportImpl base;

    ProfileAnswerHandler(MyGamesSupportImpl base) {
        this.base = base;
    }

    private void onAnswer(String action, MRGSMap params, String error) {
        base.onProfileAnswer(action, params, error);
    }

    @Override
    public void uploadFinished(String response, MRGSMap params) {
        final MRGSMap answer = MRGSJson.mapWithString(response);
        // When mapWithString gives null, nothing is passed on, so that request's listener is not
        // called.
        if (answer == null) {
            return;
        }
        // Example: {"errorText":"denied"} gives the error "denied", {"response":{}} gives null
        // (success), and {} gives "no response".
        final Object error = answer.containsKey("errorText") ? answer.get("errorText")
                : answer.containsKey("response") ? null : "no response";
        onAnswer(String.valueOf(answer.get("action")), params, error == null ? null : String.valueOf(error));
    }

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
        // With no reply to read, the action is taken from the GET part of params.
        onAnswer(String.valueOf(params.getFromPath("GET", "action")), params, error);
    }
}
