/*
 * Turns a user lookup into a login result. On success it fetches the access token, builds
 * Credentials from the social id, user and token, sends them to MRGS, and then hands them to the
 * login callback. Results and errors alike reach the callback on the UI thread.
 */
package games.my.mrgs.authentication.google.play.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.Credentials;
import games.my.mrgs.utils.MRGSThreadUtil;

final class LoginCallbackProxy implements MRGSAuthentication.UserCallback {

    private final GooglePlayGamesImpl authentication;
    private final MRGSLoginCallback callback;

    LoginCallbackProxy(@NonNull GooglePlayGamesImpl authentication,
                       @NonNull MRGSLoginCallback callback) {
        this.authentication = authentication;
        this.callback = callback;
    }

    /**
     * A token error is sent through onError, so the caller sees it as a failed login.
     */
    @Override
    public void onSuccess(MRGSUser user) {
        authentication.getAccessToken((accessToken, error) -> {
            if (error != null) {
                onError(error);
                return;
            }

            Credentials credentials = new Credentials(authentication.getSocialId());
            credentials.setUserId(user.getUserId());
            credentials.setUser(user);
            credentials.setAccessToken(accessToken);
            // MRGS receives the user info before the caller's onSuccess is posted.
            authentication.sendUserInfoToMRGS(credentials);
            MRGSThreadUtil.runOnUiThread(() -> callback.onSuccess(credentials));
        });
    }

    @Override
    public void onError(MRGSError error) {
        // Posting to the UI thread means the callback runs there whichever thread reported the
        // error.
        MRGSThreadUtil.runOnUiThread(() -> callback.onError(error));
    }
}
