/*
 * Signs the player in to Facebook on mobile and serves the account queries for that session. Setup
 * starts the Facebook SDK if needed and routes activity results into one CallbackManager, so the
 * SDK's login screen can report back. The login overloads fill in the current activity and empty
 * scopes, then all end in the four-argument login. That login skips the login screen when a
 * session already exists. Each path then reads the SDK's token and loads the user through
 * FacebookCould before the caller is answered. Every other query is handed straight to that same
 * FacebookCould instance.
 */
package games.my.mrgs.authentication.facebook.internal.mobile;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.AppSettings;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCould;
import games.my.mrgs.authentication.facebook.internal.cloud.UserInfoInterceptor;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.Collections;
import java.util.List;

/**
 * MRGSFacebook for the mobile platforms: login through the Facebook login screen, then the same
 * Graph API calls as on the cloud platform, made with the SDK's current token.
 */
public final class FacebookMobile extends MRGSFacebook {
    private static final String TAG = "FacebookMobile";

    /**
     * Shared by the activity-result listener set up in the constructor and by every login, so
     * results from the SDK's login screen reach whichever login callback is registered at that
     * moment.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();
    /**
     * Every call after login reads the SDK's current token, as on the cloud platform.
     */
    private final FacebookCould api = new FacebookCould();

    public FacebookMobile(AppSettings settings) {
        Context context = MRGService.getAppContext();
        // The SDK is started only once, and only when an application context exists; otherwise it
        // is left for whatever started it.
        if (!FacebookSdk.isInitialized() && context != null) {
            FacebookSdk.setApplicationId(settings.getAppId());
            FacebookSdk.sdkInitialize(context);
        }
        ((MRGServiceImpl) MRGService.getInstance()).registerResultListener(
                (activity, requestCode, resultCode, data) -> callbackManager.onActivityResult(requestCode, resultCode, data));
    }

    @NonNull
    @Override
    public String getSocialId() {
        return SOCIAL_ID;
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        // Without explicit scopes, login asks for no extra read permissions beyond the SDK's
        // default.
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        // These overloads need an activity to show the login screen, so they fail with
        // ACTIVITY_NOT_ATTACHED instead of starting a login with none.
        Activity activity = MRGService.getInstance().getCurrentActivity();
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }
        login(activity, scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        login(activity, Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // An existing SDK session skips the login screen and goes straight to loading the token
        // and the user.
        if (api.isLoggedIn()) {
            finishLogin(callback);
            return;
        }
        LoginManager loginManager = LoginManager.getInstance();
        // The callback is registered before the login starts so the result delivered through
        // callbackManager has a receiver.
        loginManager.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult result) {
                // Each outcome removes the callback first, so a later login starts with only its
                // own callback registered.
                loginManager.unregisterCallback(callbackManager);
                finishLogin(callback);
            }

            @Override
            public void onCancel() {
                loginManager.unregisterCallback(callbackManager);
                callback.onError(AuthErrors.canceled());
            }

            @Override
            public void onError(@NonNull FacebookException e) {
                loginManager.unregisterCallback(callbackManager);
                MRGSLog.d(TAG + " login failed: " + e);
                String message = e.getMessage();
                // An empty exception message, as MRGSStringUtils judges it, is reported as
                // "Unknown error", so the error always carries some text.
                callback.onError(AuthErrors.apiError(MRGSStringUtils.isEmpty(message) ? "Unknown error" : message));
            }
        });
        // The result arrives later through the activity-result listener and the callback
        // registered above, not as a return value.
        loginManager.logInWithReadPermissions(activity, scopes);
    }

    /**
     * With a token, the login ends once the player is loaded.
     */
    private void finishLogin(@NonNull MRGSLoginCallback callback) {
        // Login ends in two steps: the token is read first, and only with a token is the user
        // loaded. UserInfoInterceptor then joins both into the credentials. Without a token, the
        // token error is passed to the caller and no user lookup is made.
        api.getAccessToken((token, error) -> {
            if (token != null) {
                api.getCurrentUser(new UserInfoInterceptor(token, callback));
            } else {
                callback.onError(error);
            }
        });
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Ends only the SDK session, and the caller is given no callback. Afterwards isLoggedIn
        // answers from FacebookCould's view of that session.
        LoginManager.getInstance().logOut();
    }

    @Override
    public boolean isLoggedIn() {
        return api.isLoggedIn();
    }

    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        api.getAccessToken(callback);
    }

    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        api.getCurrentUser(callback);
    }

    @Override
    public void getUserAvatar(@Nullable MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        api.getUserAvatar(user, callback);
    }

    @Override
    public void getUserAvatar(@Nullable MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        api.getUserAvatar(user, width, height, callback);
    }

    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        // External logouts are not reported on this platform; the listener is ignored and only a
        // debug line is logged.
        MRGSLog.d(TAG + " setOnExternalLogoutListener not supported.");
    }

    @Override
    public void getUserWithId(String userId, MRGSAuthentication.UserCallback callback) {
        api.getUserWithId(userId, callback);
    }

    @Override
    public void getUsersWithId(List<String> userIds, FriendsCallback callback) {
        api.getUsersWithId(userIds, callback);
    }

    @Override
    public void getFriends(FriendsCallback callback) {
        api.getFriends(callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean nonUsersOnly, GameRequestResultCallback callback) {
        api.sendGameRequest(title, message, nonUsersOnly, callback);
    }

    @Override
    public void sendGameRequest(String title, String message, boolean nonUsersOnly, List<String> recipients, GameRequestResultCallback callback) {
        api.sendGameRequest(title, message, nonUsersOnly, recipients, callback);
    }

    @Override
    public void getGameRequests(GameRequestCallback callback) {
        api.getGameRequests(callback);
    }

    @Override
    public void deleteGameRequest(String requestId, GameRequestDeleteCallback callback) {
        api.deleteGameRequest(requestId, callback);
    }
}
