/*
 * Forwards each method it overrides to a replaceable MRGSGooglePlayGames base. Until setBase is
 * called, the base is a GooglePlayGamesFake, so callers can reach the wrapper before the real
 * implementation is set. setBase swaps the target, and every later call goes to the new base.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

public final class GooglePlayGamesWrapper extends MRGSGooglePlayGames {

    /**
     * Starts as the fake so calls made before setBase still have an object to reach.
     */
    private MRGSGooglePlayGames base = new GooglePlayGamesFake();

    /**
     * Later calls go to the object passed here; a null base makes them throw NullPointerException.
     */
    public void setBase(MRGSGooglePlayGames base) {
        this.base = base;
    }

    @Override
    public String getSocialId() {
        return base.getSocialId();
    }

    @Override
    public void login(@NonNull MRGSLoginCallback loginCallback) {
        base.login(loginCallback);
    }

    @Override
    public void login(List<String> mrgsPermissions, @NonNull MRGSLoginCallback loginCallback) {
        base.login(mrgsPermissions, loginCallback);
    }

    @Override
    public void login(Activity activity, @NonNull MRGSLoginCallback loginCallback) {
        base.login(activity, loginCallback);
    }

    @Override
    public void login(Activity activity, List<String> mrgsPermissions, @NonNull MRGSLoginCallback loginCallback) {
        base.login(activity, mrgsPermissions, loginCallback);
    }

    @Override
    public void logout() {
        base.logout();
    }

    @Override
    public boolean isLoggedIn() {
        return base.isLoggedIn();
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        base.getAccessToken(consumer);
    }

    @Override
    public void getCurrentUser(MRGSAuthentication.UserCallback callback) {
        base.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int w, int h, MRGSAvatarCallback callback) {
        base.getUserAvatar(user, w, h, callback);
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        base.setOnExternalLogoutListener(listener);
    }

    @Override
    public MRGSAchievements getAchievements() {
        return base.getAchievements();
    }

    /**
     * The leaderboard and achievement objects come from whichever base is current when the getter
     * is called.
     */
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        return base.getLeaderBoards();
    }

}
