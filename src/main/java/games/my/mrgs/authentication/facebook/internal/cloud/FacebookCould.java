/*
 * Implements MRGSFacebook for games running in the cloud. Login calls CloudGameLoginHandler.init
 * until the SDK reports it is in the cloud, then reads the SDK's current AccessToken and loads the
 * current user. That user is cached together with its token string and pushed into MRGSSocial.
 * Most other calls first check isLoggedIn, wrap the current token with TokenUtils and run a
 * request object, and several of them re-post the results to the UI thread. Sending a game request
 * shows a GameRequestDialog whose result returns through callbackManager, which the constructor
 * feeds with activity results. Logout and the external-logout listener only log.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.gamingservices.GameRequestDialog;
import com.facebook.gamingservices.cloudgaming.CloudGameLoginHandler;
import com.facebook.share.model.GameRequestContent;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.internal.FBDiagnostic;
import games.my.mrgs.authentication.facebook.internal.Token;
import games.my.mrgs.authentication.facebook.internal.api.AvatarRequest;
import games.my.mrgs.authentication.facebook.internal.api.DeleteGameRequest;
import games.my.mrgs.authentication.facebook.internal.api.FriendsRequest;
import games.my.mrgs.authentication.facebook.internal.api.GameRequests;
import games.my.mrgs.authentication.facebook.internal.api.UserRequest;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("deprecation")
public final class FacebookCould extends MRGSFacebook {

    @NonNull
    private final static String TAG = "FacebookCould";

    /**
     * 1 * 60 gives 60 seconds, the base that the init timeout grows from on each failed attempt.
     */
    private final static int DEFAULT_TIMEOUT_IN_SEC = 1 * (60 /* sec */);

    /**
     * Upper bound on CloudGameLoginHandler.init attempts of one login. The count lives in
     * currentTry and each login starts it from zero.
     */
    private final static int MAX_TRY = 3;

    /**
     * Reset to zero at the start of every login. It rises only when init throws FacebookException,
     * not when init returns normally.
     */
    private int currentTry = 0;

    /**
     * User cached by a successful getCurrentUser and returned without a request while the SDK
     * holds the token it was loaded with.
     */
    @Nullable
    private MRGSUser currentUser = null;
    /**
     * Token string the cached currentUser was loaded with. It is compared with equals against the
     * SDK's current token string to decide whether the cache still applies.
     */
    @Nullable
    private String currentUserToken = null;

    /**
     * Receives the activity results that MRGService hands on, so dialogs registered on it get
     * their results.
     */
    private final CallbackManager callbackManager = CallbackManager.Factory.create();

    /**
     * Marks the Facebook diagnostics as initialized. It then registers a listener on
     * MRGServiceImpl that forwards every activity result's request code, result code and data to
     * callbackManager. The cast requires MRGService.getInstance to be an MRGServiceImpl.
     */
    public FacebookCould() {
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).initialized();
        ((MRGServiceImpl) MRGService.getInstance()).registerResultListener(
                (activity, requestCode, resultCode, data) -> callbackManager.onActivityResult(requestCode, resultCode, data));
    }

    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        // Passes an empty permission list on to the overload that looks up the current activity.
        final List<String> permissions = Collections.emptyList();
        login(permissions, callback);
    }

    @Override
    public void login(List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        MRGService service = MRGService.getInstance();

        Activity activity = service.getCurrentActivity();
        // Without a current activity the call reports an apiError and returns before any init
        // attempt.
        if (activity == null) {
            String msg = "Current activity can't be null for FacebookCloud login!";
            MRGSLog.d(msg);
            callback.onError(AuthErrors.apiError(msg));
            return;
        }

        login(activity, permissions, callback);
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        final List<String> permissions = Collections.emptyList();
        login(activity, permissions, callback);
    }

    @Override
    public void login(Activity activity, List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        // Retries init until the SDK reports it is running in the cloud or MAX_TRY failures have
        // occurred. Each attempt waits longer: the timeout is 60 s times (currentTry + 1), so
        // tries 0, 1 and 2 wait 60, 120 and 180 s. If the environment already reports cloud, the
        // loop is skipped and the token check decides the result.
        currentTry = 0;
        while ((!CloudGameLoginHandler.isRunningInCloud()) && (currentTry < MAX_TRY)) {

            int timoutInSec = DEFAULT_TIMEOUT_IN_SEC + (DEFAULT_TIMEOUT_IN_SEC * currentTry);
            try {
                CloudGameLoginHandler.init(activity, timoutInSec);
            } catch (FacebookException e) {
                currentTry++;
                if (currentTry >= MAX_TRY) {
                    MRGSLog.d(TAG + " login failed: " + e);
                    String message = e.getMessage();
                    // A message that MRGSStringUtils treats as empty is replaced by "Unknown
                    // error" before it is wrapped as an apiError on the final failed attempt.
                    String error = MRGSStringUtils.isEmpty(message) ? "Unknown error" : message;
                    callback.onError(AuthErrors.apiError(error));
                    return;
                } else {
                    MRGSLog.d(TAG + " login failed, step: " + currentTry);
                    MRGSLog.d(TAG + " login failed: " + e);
                }
            }
        }

        // The loop can also end because the SDK already reports the cloud, so the outcome depends
        // only on whether a current token exists. With no token, getAccessToken passes the
        // notLoggedIn error on. With a token, the user is loaded through getCurrentUser, with the
        // caller's callback wrapped in a UserInfoInterceptor that also holds the token.
        getAccessToken((token, error) -> {
            if (token != null) {
                UserInfoInterceptor intercepedCallback = new UserInfoInterceptor(token, callback);
                getCurrentUser(intercepedCallback);
            } else {
                callback.onError(error);
            }
        });
    }

    @Override
    public void logout() {
        MRGSLog.function();
        // Only logs, so the SDK's current token is left in place and isLoggedIn returns what it
        // did before the call.
        String msg = TAG + " logout not supported.";
        MRGSLog.d(msg);
    }

    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        @Nullable AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Logged in means the SDK holds a current token that is not expired. An expired token
        // therefore counts as logged out here, even though both getAccessToken variants still
        // build a token from it.
        return (accessToken != null) && (!accessToken.isExpired());
    }

    @Override
    public void setOnExternalLogoutListener(MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        String msg = TAG + " setOnExternalLogoutListener not supported.";
        MRGSLog.d(msg);
    }

    /**
     * Synchronous counterpart of the callback variant: null when the SDK has no current token,
     * otherwise the same AuthToken. Expiry milliseconds are divided by 1000 with truncation, so
     * 90,500 ms becomes 90 s.
     */
    @Nullable
    public MRGSAccessToken getAccessToken() {
        @Nullable AccessToken accessToken = AccessToken.getCurrentAccessToken();
        if (accessToken == null) {
            return null;
        }

        AuthToken.Builder builder = AuthToken.builder(getSocialId())
                .withAccessToken(accessToken.getToken())
                .withExpirationDate(accessToken.getExpires().getTime() / 1000)
                .withGrantedScopes(new ArrayList<>(accessToken.getPermissions()));
        return builder.build();
    }

    @Override
    public void getAccessToken(BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        Preconditions.checkNotNull(consumer, "callback cannot be null.");
        @Nullable AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // No expiry check is made here, so any current token, expired or not, is passed to the
        // consumer. The consumer runs on the calling thread before this method returns.
        if (accessToken == null) {
            MRGSLog.d(TAG + " getCurrentUser failed: User not logged in");
            consumer.accept(null, AuthErrors.notLoggedIn());
        } else {
            AuthToken.Builder builder = AuthToken.builder(getSocialId())
                    .withAccessToken(accessToken.getToken())
                    .withExpirationDate(accessToken.getExpires().getTime() / 1000)
                    .withGrantedScopes(new ArrayList<>(accessToken.getPermissions()));
            consumer.accept(builder.build(), null);
        }
    }

    @Override
    public void getCurrentUser(final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null");
        // Checking this first ensures that getCurrentAccessToken below returns a non-null,
        // unexpired token at that moment.
        if (!isLoggedIn()) {
            String message = TAG + " getCurrentUser failed: User not logged in";
            MRGSLog.d(message);
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // The cached user is returned while the token it was loaded with is current.
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // A new login that yields a different token string misses the cache and refetches, even
        // for the same user.
        if (currentUser != null && accessToken.getToken().equals(currentUserToken)) {
            callback.onSuccess(currentUser);
            return;
        }

        // The current user is requested by the user id carried in the SDK token, not by an id
        // supplied by the caller.
        UserRequest userRequest = new UserRequest(TokenUtils.from(accessToken), accessToken.getUserId());
        userRequest.execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                MRGSLog.d(TAG + " getCurrentUser success: " + user);
                // The cache, the MRGSSocial update and the caller's callback run in that order on
                // whatever thread UserRequest calls back on; no UI-thread hop happens here.
                FacebookCould.this.currentUser = user;
                // Stores the token captured before the request started. If the SDK token changed
                // in the meantime, the next call sees a mismatch and fetches again.
                FacebookCould.this.currentUserToken = accessToken.getToken();
                sendUserInfoToMRGS(user);
                callback.onSuccess(user);
            }

            @Override
            public void onError(MRGSError error) {
                MRGSLog.d(TAG + " getCurrentUser failed: " + error);
                callback.onError(error);
            }
        });
    }

    private void sendUserInfoToMRGS(MRGSUser user) {
        MRGSLog.function();
        // The bundle always holds the social id and user fields, and token fields are added only
        // when a current token exists. Because the callback variant of getAccessToken runs its
        // consumer at once, setUserInfo is called before this method returns.
        getAccessToken((token, error) -> {
            Bundle bundle = AuthUtils.toBundle(getSocialId(), user);
            if (token != null) {
                bundle.putAll(AuthUtils.toBundle(token));
            }

            MRGSSocial.setUserInfo(bundle);
        });
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");
        if (!isLoggedIn()) {
            String message = TAG + " getCurrentUser failed: User not logged in";
            MRGSLog.d(message);
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // TokenUtils.from wraps the SDK token. Its isGameLogin flag is passed with the user id
        // into AvatarRequest.
        Token token = TokenUtils.from(accessToken);

        AvatarRequest avatarRequest = new AvatarRequest(user.getUserId(), token.isGameLogin());
        getUserAvatar(avatarRequest, callback);
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSAvatarCallback cannot be null.");
        if (!isLoggedIn()) {
            String message = TAG + " getCurrentUser failed: User not logged in";
            MRGSLog.d(message);
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        Token token = TokenUtils.from(accessToken);
        // Same as the default-size overload, but it forwards the requested width and height to
        // AvatarRequest.
        AvatarRequest avatarRequest = new AvatarRequest(user.getUserId(), width, height, token.isGameLogin());
        getUserAvatar(avatarRequest, callback);
    }

    /**
     * Shared by both avatar overloads. Success and error are both re-posted to the UI thread,
     * whatever thread the request calls back on.
     */
    private void getUserAvatar(AvatarRequest request, MRGSAvatarCallback callback) {
        request.execute(new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap bitmap) {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onSuccess(bitmap);
                });
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onError(error);
                });
            }
        });
    }

    @Override
    public void getUserWithId(final String userId, final MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(userId, "userId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        // Unlike getCurrentUser, this path neither caches the result nor sends user info, and it
        // passes results on the request's own thread.
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        UserRequest userRequest = new UserRequest(TokenUtils.from(accessToken), userId);
        userRequest.execute(new UserRequest.UserRequestCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                callback.onSuccess(user);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getUsersWithId(final List<String> userIds, final games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "userIds cannot be null.");
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        // Loads the whole friend list and keeps the friends whose id is in userIds. Ids that are
        // not among the friends are dropped silently, and results follow the friend list's order.
        // For example, ids [a, c] with friends [a, b] gives [a]. Duplicate ids do not produce
        // duplicate users.
        getFriends(new games.my.mrgs.authentication.MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> friends) {
                // userIds.size() only sets the initial capacity; the result can be shorter.
                List<MRGSUser> result = new ArrayList<>(userIds.size());
                for (MRGSUser user : friends) {
                    if (userIds.contains(user.getUserId())) {
                        result.add(user);
                    }
                }
                callback.onSuccess(result);
            }

            @Override
            public void onError(MRGSError error) {
                callback.onError(error);
            }
        });
    }

    @Override
    public void getFriends(games.my.mrgs.authentication.MRGSSocial.FriendsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "UserCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        FriendsRequest friendsRequest = new FriendsRequest(TokenUtils.from(accessToken));
        friendsRequest.execute(new FriendsRequest.FriendsRequestCallback() {
            @Override
            public void onSuccess(List<MRGSUser> friends) {
                // The friend list is re-posted to the UI thread before it reaches the caller.
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onSuccess(friends);
                });
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onError(error);
                });
            }
        });
    }

    @Override
    public void sendGameRequest(final String title,
                                final String message,
                                final boolean nonUsersOnly,
                                final games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        // An empty recipient list makes the full overload use the nonUsersOnly filter instead of
        // explicit recipients.
        final List<String> recipients = Collections.emptyList();
        sendGameRequest(title, message, nonUsersOnly, recipients, callback);
    }

    @Override
    public void sendGameRequest(final String title,
                                final String message,
                                boolean nonUsersOnly,
                                List<String> recipients,
                                final games.my.mrgs.authentication.MRGSSocial.GameRequestResultCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "GameRequestResultCallback cannot be null.");
        MRGService service = MRGService.getInstance();
        Activity activity = service.getCurrentActivity();
        // Only a current activity is required here; there is no isLoggedIn check before the dialog
        // is shown.
        if (activity == null) {
            callback.onError(AuthErrors.apiError("No activity attached"));
            return;
        }

        GameRequestDialog requestDialog = new GameRequestDialog(activity);
        // Registered before show on the CallbackManager that receives the activity results, so the
        // result of this dialog reaches this callback.
        requestDialog.registerCallback(callbackManager, new FacebookCallback<GameRequestDialog.Result>() {

            @Override
            public void onSuccess(GameRequestDialog.Result result) {
                // On success the caller receives the recipient ids that the dialog result reports.
                callback.onSuccess(result.getRequestRecipients());
            }

            @Override
            public void onCancel() {
                // A cancelled dialog is reported through onError with the canceled error, not
                // through onSuccess.
                callback.onError(AuthErrors.canceled());
            }

            @Override
            public void onError(FacebookException e) {
                String msg = "FriendFinderDialog error: " + e;
                MRGSLog.d(msg);
                String errorMessage = e.getMessage();
                String error = MRGSStringUtils.isEmpty(errorMessage) ? "Unknown error" : errorMessage;
                callback.onError(AuthErrors.apiError(error));
            }
        });


        GameRequestContent.Builder builder = new GameRequestContent.Builder()
                .setTitle(title)
                .setMessage(message)
                .setActionType(GameRequestContent.ActionType.INVITE);
        // The dialog takes recipients or a filter, not both.
        if (recipients.isEmpty()) {
            // nonUsersOnly true targets APP_NON_USERS and false targets APP_USERS. The flag has no
            // effect when recipients are given.
            builder.setFilters(nonUsersOnly ? GameRequestContent.Filters.APP_NON_USERS : GameRequestContent.Filters.APP_USERS);
        } else {
            builder.setRecipients(recipients);
        }

        // Returns right after showing the dialog. The outcome arrives later, when the activity
        // result reaches callbackManager through the listener registered in the constructor.
        requestDialog.show(builder.build());
    }

    @Override
    public void getGameRequests(final games.my.mrgs.authentication.MRGSSocial.GameRequestCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "GameRequestCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Pending game requests are fetched with the wrapped current token, and both outcomes are
        // re-posted to the UI thread.
        GameRequests request = new GameRequests(TokenUtils.from(accessToken));
        request.execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(MRGSList requests) {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onSuccess(requests);
                });
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onError(error);
                });
            }
        });
    }

    @Override
    public void deleteGameRequest(String requestId, final games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback callback) {
        MRGSLog.function();
        Preconditions.checkStringNotEmpty(requestId, "requestId cannot be null or empty.");
        Preconditions.checkNotNull(callback, "GameRequestDeleteCallback cannot be null.");
        if (!isLoggedIn()) {
            callback.onError(AuthErrors.notLoggedIn());
            return;
        }

        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        // Deletes the request with the given id using the wrapped current token. Success and error
        // reach the caller on the UI thread.
        DeleteGameRequest request = new DeleteGameRequest(TokenUtils.from(accessToken), requestId);
        request.execute(new games.my.mrgs.authentication.MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onSuccess();
                });
            }

            @Override
            public void onError(MRGSError error) {
                MRGSThreadUtil.runOnUiThread(() -> {
                    callback.onError(error);
                });
            }
        });
    }

    @NonNull
    @Override
    public String getSocialId() {
        // Social id used when building access tokens and the user-info bundle sent to MRGSSocial.
        return "facebook";
    }
}
