/*
 * Loads one Facebook user by id from the Graph API with the shared user fields, and converts the
 * answer with GraphCall.toUser.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.Token;

import org.json.JSONObject;

/**
 * Loads one Facebook user.
 */
public final class UserRequest {
    public interface UserRequestCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    private final Token token;
    private final String userId;

    public UserRequest(Token token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public void execute(UserRequestCallback callback) {
        // Errors pass through unchanged. An empty success response is still handed to toUser, as
        // an empty object.
        GraphCall.execute(token, "/" + userId, GraphCall.USER_FIELDS, HttpMethod.GET, new GraphCall.Result() {
            @Override
            public void onSuccess(JSONObject json) {
                callback.onSuccess(GraphCall.toUser(json));
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
