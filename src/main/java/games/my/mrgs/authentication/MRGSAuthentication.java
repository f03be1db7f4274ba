/*
 * Declares sign-in for one social network, identified by getSocialId. It covers login in four
 * overloads (with or without an Activity and a scope list), logout, login state, the access token,
 * the current player and avatars. Results come back through callbacks, not return values, except
 * for the id and the login state.
 */
package games.my.mrgs.authentication;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

/**
 * Sign-in with a social network: login, state, token, the current player and avatars.
 */
public interface MRGSAuthentication {

    interface UserCallback {
        void onSuccess(MRGSUser user);

        void onError(MRGSError error);
    }

    /**
     * Told when the player signs out outside the game.
     */
    interface OnExternalLogoutListener {
    }

    @NonNull
    String getSocialId();

    void login(@NonNull MRGSLoginCallback callback);

    void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback);

    void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback);

    void login(@NonNull Activity activity, @NonNull List<String> scopes, @NonNull MRGSLoginCallback callback);

    void logout();

    boolean isLoggedIn();

    /**
     * The token and an error arrive through one BiConsumer, which takes both arguments in a single
     * call.
     */
    void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback);

    void getCurrentUser(@NonNull UserCallback callback);

    void getUserAvatar(@Nullable MRGSUser user, @NonNull MRGSAvatarCallback callback);

    void getUserAvatar(@Nullable MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback);

    void setOnExternalLogoutListener(@Nullable OnExternalLogoutListener listener);
}
