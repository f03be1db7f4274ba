package games.my.mrgs.authentication.internal;

import com.facebook.AccessToken;
import com.facebook.FacebookSdk;

import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.internal.functions.Provider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The tokens of the networks the player is signed in to, each as a map with "network" and
 * "token"; created by name from other modules.
 */
final class CredentialsProvider implements Provider<List<Map<String, String>>> {

    /**
     * Keep the class name and the no-argument constructor: MyGamesInnerBilling creates this class
     * by name through reflection.
     */
    private CredentialsProvider() {
    }

    @Override
    public List<Map<String, String>> get() {
        List<Map<String, String>> credentials = new ArrayList<>();
        // AccessToken is read only after the SDK is initialized. Otherwise the list comes back
        // empty.
        AccessToken facebookToken = FacebookSdk.isInitialized() ? AccessToken.getCurrentAccessToken() : null;
        // Expired tokens are left out.
        if (facebookToken != null && !facebookToken.isExpired()) {
            Map<String, String> map = new HashMap<>();
            map.put("network", MRGSFacebook.SOCIAL_ID);
            map.put("token", facebookToken.getToken());
            credentials.add(map);
        }
        return credentials;
    }
}
