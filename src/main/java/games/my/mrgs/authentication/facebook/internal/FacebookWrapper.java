/*
 * Stands behind MRGSFacebook.getInstance as a delegate. Every authentication and social call is
 * forwarded to the base implementation once setBase has supplied one. While base is null, each
 * call logs a debug message and does nothing, so the callbacks passed in are not invoked and
 * isLoggedIn answers false. getSocialId is the one exception: it answers the constant without
 * needing a base.
 */
package games.my.mrgs.authentication.facebook.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Public delegate that forwards every call to the implementation the module sets. Until then
 * calls are logged and dropped.
 */
public final class FacebookWrapper extends MRGSFacebook {
    private static final String ERROR_MESSAGE = "MRGSFacebook wasn't initialized.";

    /**
     * Volatile, so a base set on one thread is seen by calls on others. It stays null until
     * setBase runs.
     */
    private volatile MRGSFacebook base;

    /**
     * Replaces the delegate; calls made after this go to the new instance.
     */
    public void setBase(MRGSFacebook base) {
        this.base = base;
    }

    /**
     * Gate that each forwarding method checks first. With no base it logs and returns false, which
     * turns the call into a no-op.
     */
    private boolean ready() {
        if (base == null) {
            MRGSLog.d(ERROR_MESSAGE);
            return false;
        }
        return true;
    }

    @NonNull
    @Override
    public String getSocialId() {
        // Answered from the constant, so the id is available before initialization.
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        // Without a base the login callback is never called, so a caller waiting on it before
        // setup gets no answer.
        if (ready()) base.login(callback);
    }

    @Override
    public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        if (ready()) base.login(scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        if (ready()) base.login(activity, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        if (ready()) base.login(activity, scopes, callback);
    }

    @Override
    public void logout() {
        if (ready()) base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        // Short-circuits: with no base, this logs and returns false instead of calling through.
        return ready() && base.isLoggedIn();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        // Before setBase, neither a token nor an error reaches the callback.
        if (ready()) base.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        if (ready()) base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        if (ready()) base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        if (ready()) base.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        // Before setup the listener is dropped, not stored, so it has to be set again once a base
        // exists.
        if (ready()) base.setOnExternalLogoutListener(listener);
    }

    /**
     * The social calls below follow the same pattern: forward to base, or log and drop.
     */
    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        if (ready()) base.getUserWithId(userId, callback);
    }

    @Override
    public void getUsersWithId(List<String> userIds, FriendsCallback callback) {
        if (ready()) base.getUsersWithId(userIds, callback);
    }

    @Override
    public void getFriends(FriendsCallback callback) {
        if (ready()) base.getFriends(callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean nonUsersOnly, GameRequestResultCallback callback) {
        if (ready()) base.sendGameRequest(title, message, nonUsersOnly, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean nonUsersOnly, List<String> recipients, GameRequestResultCallback callback) {
        if (ready()) base.sendGameRequest(title, message, nonUsersOnly, recipients, callback);
    }

    @Override
    public void getGameRequests(GameRequestCallback callback) {
        if (ready()) base.getGameRequests(callback);
    }

    @Override
    public void deleteGameRequest(String requestId, GameRequestDeleteCallback callback) {
        if (ready()) base.deleteGameRequest(requestId, callback);
    }
}
