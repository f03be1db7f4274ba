/*
 * Loads the player's received game requests from "/me/apprequests" and passes them on as an
 * MRGSList of maps.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import com.facebook.HttpMethod;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.utils.MRGSJson;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Loads the game requests the player received; each one as a map of its fields.
 */
public final class GameRequests {
    private final Token token;

    public GameRequests(Token token) {
        this.token = token;
    }

    public void execute(MRGSSocial.GameRequestCallback callback) {
        // fields is null, so no "fields" parameter is sent and the response holds the Graph API's
        // default fields.
        GraphCall.execute(token, "/me/apprequests", null, HttpMethod.GET, new GraphCall.Result() {
            @Override
            public void onSuccess(JSONObject json) {
                JSONArray data = json.optJSONArray("data");
                MRGSList requests = new MRGSList();
                // A missing "data" array gives an empty MRGSList rather than an error.
                for (int i = 0; data != null && i < data.length(); i++) {
                    // Each element is turned back into a JSON string and parsed by
                    // MRGSJson.mapWithString.
                    requests.add(MRGSJson.mapWithString(data.optJSONObject(i).toString()));
                }
                callback.onSuccess(requests);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }
}
