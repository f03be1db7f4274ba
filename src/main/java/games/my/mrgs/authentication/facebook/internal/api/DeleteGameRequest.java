/*
 * Deletes one received game request by sending a Graph API DELETE to the request's id path.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;

import org.json.JSONObject;

/**
 * Deletes one game request the player received.
 */
public final class DeleteGameRequest {
    private final Token token;
    private final String requestId;

    /**
     * The id is used as given, prefixed with a slash to form the path.
     */
    public DeleteGameRequest(Token token, String requestId) {
        this.token = token;
        this.requestId = requestId;
    }

    public void execute(MRGSSocial.GameRequestDeleteCallback callback) {
        // No fields are requested and the response body is ignored, so any answer without a Graph
        // error counts as success.
        GraphCall.execute(token, "/" + requestId, null, HttpMethod.DELETE, new GraphCall.Result() {
            @Override
            public void onSuccess(JSONObject json) {
                callback.onSuccess();
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
