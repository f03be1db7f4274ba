/*
 * Shared helper for the Facebook API classes. It builds a GraphRequest with the player's token,
 * runs it asynchronously, and reduces the response to JSON or an MRGSError through the Result
 * callback. It also maps Graph user objects to MRGSUser for the friend and user requests.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.os.Bundle;

import androidx.annotation.Nullable;

import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthUser;

import org.json.JSONObject;

/**
 * One Graph API call made with the player's token; answers the parsed JSON or an error.
 */
final class GraphCall {
    static final String USER_FIELDS = "id,name,picture.type(large)";

    interface Result {
        void onSuccess(JSONObject json);

        void onError(MRGSError error);
    }

    private GraphCall() {
    }

    static void execute(Token token, String path, @Nullable String fields, HttpMethod method, Result result) {
        Bundle parameters = new Bundle();
        // fields is optional; with null the parameter bundle stays empty.
        if (fields != null) {
            parameters.putString("fields", fields);
        }
        GraphRequest request = new GraphRequest(token.getAccessToken(), path, parameters, method, (GraphResponse response) -> {
            if (response.getError() != null) {
                String message = response.getError().getErrorMessage();
                // The Graph error message is preferred. Without one, the message names the path,
                // e.g. "Facebook request failed: /me/friends".
                result.onError(AuthErrors.apiError(message != null ? message : "Facebook request failed: " + path));
                return;
            }
            JSONObject json = response.getJSONObject();
            // A successful response without a JSON body becomes an empty object, so callers read
            // it with opt methods and no null check.
            result.onSuccess(json != null ? json : new JSONObject());
        });
        request.executeAsync();
    }

    static MRGSUser toUser(JSONObject json) {
        JSONObject picture = json.optJSONObject("picture");
        // picture.data.url is used when both levels exist; otherwise the avatar URL is the empty
        // string.
        JSONObject data = picture != null ? picture.optJSONObject("data") : null;
        return AuthUser.builder(json.optString("id"), MRGSFacebook.SOCIAL_ID)
                .withFullName(json.optString("name"))
                .withAvatarUrl(data != null ? data.optString("url") : "")
                .build();
    }
}
