/*
 * Loads the player's friends from the Graph API "/me/friends" edge with the shared user fields,
 * and turns each entry into an MRGSUser.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.internal.Token;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the player's friends who play the game.
 */
public final class FriendsRequest {
    /**
     * Its own callback type, separate from MRGSSocial.FriendsCallback though of the same shape.
     */
    public interface FriendsRequestCallback {
        void onSuccess(List<MRGSUser> friends);

        void onError(MRGSError error);
    }

    private final Token token;

    public FriendsRequest(Token token) {
        this.token = token;
    }

    public void execute(FriendsRequestCallback callback) {
        GraphCall.execute(token, "/me/friends", GraphCall.USER_FIELDS, HttpMethod.GET, new GraphCall.Result() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray data = json.optJSONArray("data");
                List<MRGSUser> friends = new ArrayList<>();
                // A missing "data" array gives an empty list, not an error. Each element is
                // converted through GraphCall.toUser.
                for (int i = 0; data != null && i < data.length(); i++) {
                    friends.add(GraphCall.toUser(data.optJSONObject(i)));
                }
                // The list keeps the order of the response's array.
                callback.onSuccess(friends);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
