/*
 * Turns a user lookup into a login result. When the user loads, the social id, the user id, the
 * user and the token given at construction are packed into Credentials and reported to the login
 * callback as success. Errors from the lookup reach the login callback unchanged, so the caller
 * gets exactly one outcome for each lookup.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.internal.Credentials;

/**
 * Turns the user fetched after login into the login result.
 */
public final class UserInfoInterceptor implements MRGSAuthentication.UserCallback {
    private final MRGSAccessToken token;
    private final MRGSLoginCallback callback;

    public UserInfoInterceptor(MRGSAccessToken token, MRGSLoginCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    @Override
    public void onSuccess(MRGSUser user) {
        // Credentials are tagged with the Facebook social id, and the user id is copied from the
        // loaded user.
        Credentials credentials = new Credentials(MRGSFacebook.SOCIAL_ID);
        credentials.setUserId(user.getUserId());
        credentials.setUser(user);
        credentials.setAccessToken(token);
        callback.onSuccess(credentials);
    }

    @Override
    public void onError(MRGSError error) {
        callback.onError(error);
    }
}
