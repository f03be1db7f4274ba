/*
 * Bridges Google Play Games sign-in to the MRGS authentication interface. Login first asks the
 * sign-in client whether the SDK has already authenticated the player, then either fetches the
 * current player or opens the interactive sign-in, and passes the result through
 * LoginCallbackProxy. The SDK signs in on its own, so the constructor schedules a check on the
 * main looper that reports an already signed-in player to MRGSSocial. The stored user id in
 * currentUserId decides whether MRGSSocial.onLogin fires, and the storage also keeps the last
 * known login state as a fallback for the synchronous isLoggedIn. Every SDK call needs an
 * Activity, taken from a weak reference that is refreshed from MRGService.
 */
package games.my.mrgs.authentication.google.play.internal;

import static games.my.mrgs.internal.utils.Preconditions.checkNotNull;
import static games.my.mrgs.utils.MRGSStringUtils.isEmpty;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.images.ImageManager;
import com.google.android.gms.games.AuthenticationResult;
import com.google.android.gms.games.GamesSignInClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.PlayGamesSdk;
import com.google.android.gms.tasks.Tasks;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.authentication.internal.AuthToken;
import games.my.mrgs.authentication.internal.AuthUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.BiConsumer;
import games.my.mrgs.utils.optional.Consumer;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

final class GooglePlayGamesImpl extends MRGSGooglePlayGames {

    /**
     * Persists the user id and the last login state across app restarts; both are read back at
     * construction or when a live check fails.
     */
    private final GooglePlayGamesStorage storage;
    /**
     * Supplies the client id that getAccessToken passes to requestServerSideAccess.
     */
    private final MRGSGooglePlayGamesParams settings;

    /**
     * The stored user id, read at construction and kept in step with the storage by
     * sendUserInfoToMRGS and logout, so only a login of another user sends onLogin.
     */
    private String currentUserId;

    /**
     * Weak, so a finished Activity can be collected; it starts empty, so the first lookup falls
     * back to the current activity from MRGService.
     */
    private WeakReference<Activity> lastActivity = new WeakReference<>(null);

    /**
     * Order matters here: currentUserId is loaded before the delayed auto-login check reads it,
     * and the SDK is initialized before any sign-in client is requested.
     */
    public GooglePlayGamesImpl(Context context, MRGSGooglePlayGamesParams settings) {
        this.settings = settings;
        storage = new GooglePlayGamesStorage(context);
        currentUserId = storage.getUserId();

        PlayGamesSdk.initialize(context);
        // Records in the integration diagnostics that the Play Games SDK was initialized.
        GooglePlayGamesDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class);
        diagnosticInfo.initialized();

        // How it works: the sdk automatically logins and receives the user's data,
        // but does not install it in the library.
        // So, the responsibility for calling onLogin lies with the mrgs library now.
        //
        // There are two scenarios when onLogin(...) should be sent:
        // 1) If you login for the first time (we do not know if there was an automatic login
        // in the sdk, but we will catch it using a method
        // PlayGames.getGamesSignInClient(activity).isAuthenticated())
        // 2) If the user has changed (this library or indirectly, as a result of switching accounts)
        new Handler(Looper.getMainLooper()).postDelayed(this::checkIsUserAutoLogged, 350);
    }

    /**
     * Runs once, 350 ms after construction, on the main thread. If the SDK reports the player as
     * authenticated, it fetches the player and calls onLogin only when the id differs from the
     * stored one: with stored null or "A" and fetched "B", onLogin fires; with fetched "A", it
     * does not. A failed check or a not-logged-in state does nothing.
     */
    private void checkIsUserAutoLogged() {
        // auto-login occurs on its own, we need to wait for it
        isLoggedIn(isLoggedIn -> {
            MRGSLog.d("CheckIsUserAutoLogged : " + isLoggedIn);
            if (isLoggedIn) {
                getCurrentUser(new LoginCallbackProxy(this, new MRGSLoginCallback() {
                    @Override
                    public void onSuccess(@NonNull MRGSCredentials credentials) {
                        // not the first login if currentUserId not null
                        if (currentUserId == null || !currentUserId.equals(credentials.getUserId())) {
                            MRGSSocial.onLogin(MRGSGooglePlayGames.SOCIAL_ID);
                            MRGSLog.d("CheckIsUserAutoLogged send onLogin().");
                        }
                    }

                    @Override
                    public void onError(@NonNull MRGSError error) {
                        MRGSLog.d("The user is logged in, but it was not possible to get information about him");
                    }
                }));
            }
        });
    }

    @Nullable
    private Activity getLastUsedActivity() {
        // When the cached Activity was collected or never set, this asks MRGService for the
        // current one and caches it. The result can still be null, which callers report as
        // activityNotAttached or false.
        Activity activity = lastActivity.get();
        if (activity != null) return activity;
        else {
            MRGService mrgsInstance = MRGService.getInstance();
            lastActivity = new WeakReference<Activity>(mrgsInstance.getCurrentActivity());
            return lastActivity.get();
        }
    }

    /**
     * A new client is requested on each call, bound to the given Activity.
     */
    private GamesSignInClient getSignInClient(Activity activity) {
        return PlayGames.getGamesSignInClient(activity);
    }

    /**
     * Returns a literal, which getAccessToken also uses to tag the token it builds.
     */
    @NonNull
    @Override
    public String getSocialId() {
        MRGSLog.function();
        return "google_play_games";
    }

    @Override
    public void login(@NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        login(Collections.emptyList(), callback);
    }

    @Override
    public void login(@NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        Activity activity = getLastUsedActivity();
        // Without an Activity, no SDK call is made and the callback receives activityNotAttached
        // at once.
        if (activity == null) {
            callback.onError(AuthErrors.activityNotAttached());
            return;
        }

        login(activity, scopes, callback);
    }

    @Override
    public void login(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        // scopes are not supported
        login(activity, Collections.emptyList(), callback);
    }

    /**
     * Two-step flow: an already authenticated player is fetched silently, otherwise the
     * interactive sign-in in loginInternal is shown.
     */
    @Override
    public void login(@NonNull Activity activity, @NonNull List<String> scopes, @NonNull MRGSLoginCallback callback) {
        MRGSLog.function();
        getSignInClient(activity)
                .isAuthenticated()
                // if logged in we can try to login silently.
                .addOnSuccessListener(result -> {
                    // The auto login usually should success! But we must be sure
                    if (result.isAuthenticated()) {
                        // Login silently
                        getCurrentUser(new LoginCallbackProxy(this, callback));
                    } else {
                        // open login activity
                        loginInternal(activity, callback);
                    }
                })
                // couldn't check if we logged in
                .addOnFailureListener(e -> {
                    // Uses a fixed message when the exception's message is empty, so the error
                    // always carries some text.
                    final String errorMessage = e.getMessage();
                    // some error happened. return error.
                    callback.onError(AuthErrors.apiError(isEmpty(errorMessage) ? "Couldn't login." : errorMessage));
                });
    }

    /**
     * Opens the Play Games sign-in UI. A task that succeeds but still reports not authenticated is
     * turned into notLoggedIn rather than a success.
     */
    private void loginInternal(@NonNull Activity activity, @NonNull MRGSLoginCallback callback) {
        getSignInClient(activity)
                .signIn()
                // login success
                .addOnSuccessListener(result -> {
                    // Just in case
                    if (!result.isAuthenticated()) {
                        callback.onError(AuthErrors.notLoggedIn());
                    } else {
                        // getCurrentUser checks the login state again itself before loading the
                        // player.
                        getCurrentUser(new LoginCallbackProxy(this, callback));
                    }
                })
                // couldn't login, some error happened
                .addOnFailureListener(e -> {
                    final String errorMessage = e.getMessage();
                    // some error happened, return it
                    callback.onError(AuthErrors.apiError(isEmpty(errorMessage) ? "Couldn't login." : errorMessage));
                });
    }

    /**
     * Publishes fresh credentials to MRGSSocial. onLogin fires, and the id is saved, only when the
     * user changed, while setUserInfo runs on every call. After logout the stored id is empty, so
     * the next login with a real id counts as a new user.
     */
    void sendUserInfoToMRGS(@NonNull MRGSCredentials credentials) {
        // Merges the user fields and the access token fields into one Bundle.
        Bundle info = AuthUtils.toBundle(MRGSGooglePlayGames.SOCIAL_ID, credentials.getUser());
        info.putAll(AuthUtils.toBundle(credentials.getAccessToken()));

        // check, is it first login?
        if (currentUserId == null || !currentUserId.equals(credentials.getUserId())) {
            // set user changed flag
            MRGSSocial.onLogin(MRGSGooglePlayGames.SOCIAL_ID);
            // save new user id
            currentUserId = credentials.getUserId();
            // Persisting the id keeps the comparison valid after a restart, since the constructor
            // reloads it.
            storage.setUserId(currentUserId);
        }
        MRGSSocial.setUserInfo(info);
    }

    /**
     * Only forgets the stored user id; the Play Games session stays active, so isLoggedIn can
     * still return true afterwards.
     */
    @Override
    public void logout() {
        MRGSLog.function();
        // There is no way to logout, user must logout with a playstore.
        // To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts
        currentUserId = "";
        storage.setUserId(currentUserId);
        MRGSLog.d("To logout: settings->Google->Settings for Google apps->Play Games->Sign in accounts");
    }

    /**
     * Synchronous check. On the main thread it cannot wait, so it reads the task result directly;
     * on other threads it blocks for up to 350 ms. Both paths refresh the stored state and fall
     * back to it on failure.
     */
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        // we need activity!
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            return false;
        }

        return MRGSThreadUtil.isMainThread() ? isLoggedInCache(activity) : isLoggedInBlock(activity);
    }

    private boolean isLoggedInCache(@NonNull Activity activity) {
        try {
            // getResult on a task that has not completed yet throws; the catch then returns the
            // last stored state instead.
            AuthenticationResult authResult = getSignInClient(activity)
                    .isAuthenticated().getResult();
            boolean loggedIn = authResult.isAuthenticated();
            storage.setLoggedIn(loggedIn);
            return loggedIn;
        } catch (Exception cause) {
            MRGSLog.d("MRGSGoogleGames isLoggedInCache failed, cause: " + cause);
            return storage.getLastLoggedIn();
        }
    }

    private boolean isLoggedInBlock(@NonNull Activity activity) {
        try {
            // Blocking is done only off the main thread. A timeout after 350 ms throws and
            // likewise falls back to the stored state.
            AuthenticationResult authResult = Tasks.await(
                    getSignInClient(activity).isAuthenticated(), 350, TimeUnit.MILLISECONDS);
            storage.setLoggedIn(authResult.isAuthenticated());
            return authResult.isAuthenticated();
        } catch (Exception cause) {
            MRGSLog.d("MRGSGoogleGames isLoggedInBlock failed, cause: " + cause);
            return storage.getLastLoggedIn();
        }
    }

    /**
     * Asynchronous variant, used here by getCurrentUser, getAccessToken and the auto-login check.
     * It saves each fresh result, but unlike the synchronous form it reports false on failure
     * instead of the stored value.
     */
    void isLoggedIn(@NonNull Consumer<Boolean> callback) {
        checkNotNull(callback, "Callback cannot be null.");
        // we need activity!
        Activity activity = getLastUsedActivity();
        if (activity == null) {
            MRGSLog.d("MRGSGoogleGames isLoggedIn: no activity attached!!!");
            callback.accept(false);
            return;
        }

        getSignInClient(activity)
                .isAuthenticated()
                // authentication state received
                .addOnSuccessListener(result -> {
                    boolean loggedIn = result.isAuthenticated();
                    storage.setLoggedIn(loggedIn);
                    callback.accept(loggedIn);
                })
                // couldn't check the state, treat as not logged in
                .addOnFailureListener(e -> {
                    MRGSLog.d("MRGSGoogleGames isLoggedIn(callback) failed, cause: " + e);
                    callback.accept(false);
                });
    }

    /**
     * The listener is not stored, so it is never called.
     */
    @Override
    public void setOnExternalLogoutListener(@Nullable MRGSAuthentication.OnExternalLogoutListener listener) {
        MRGSLog.function();
        // not supported
        MRGSLog.d("MRGSGoogleGames#setOnExternalLogoutListener not supported.");
    }

    /**
     * Checks login first, then looks up the Activity again inside the callback, since the weak
     * reference may have been cleared while waiting. The Play Games player is converted with
     * GooglePlayUtils.
     */
    @Override
    public void getCurrentUser(@NonNull MRGSAuthentication.UserCallback callback) {
        MRGSLog.function();
        isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            final Activity activity = getLastUsedActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            PlayGames.getPlayersClient(activity).getCurrentPlayer()
                    .addOnSuccessListener(player -> callback.onSuccess(GooglePlayUtils.toMRGSUser(player)))
                    .addOnFailureListener(e -> {
                        final String errorMessage = e.getMessage();
                        // some error happened, return it
                        callback.onError(AuthErrors.apiError(isEmpty(errorMessage) ? "Couldn't retrieve current player." : errorMessage));
                    });
        });
    }

    /**
     * Yields a server auth code wrapped as the access token, not an OAuth token; the Activity is
     * checked before the login state.
     */
    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> callback) {
        MRGSLog.function();
        checkNotNull(callback, "callback cannot be null.");
        // we need activity!
        final Activity activity = getLastUsedActivity();
        if (activity == null) {
            callback.accept(null, AuthErrors.activityNotAttached());
            return;
        }

        // The false passed to requestServerSideAccess means a refresh token is not forced.
        isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.accept(null, AuthErrors.notLoggedIn());
                return;
            }

            getSignInClient(activity)
                    .requestServerSideAccess(settings.getClientId(), false)
                    // successfully  with a server auth code
                    .addOnSuccessListener(serverAuthCode -> {
                        // The builder tags the token with the social id returned by getSocialId.
                        MRGSAccessToken token = AuthToken.builder(getSocialId())
                                .withAccessToken(serverAuthCode)
                                .build();
                        callback.accept(token, null);
                    })
                    // no server auth code, return error
                    .addOnFailureListener(e -> {
                        final String errorMessage = e.getMessage();
                        // some error happened, return it
                        callback.accept(null, AuthErrors.apiError(isEmpty(errorMessage) ? "Couldn't retrieve a server auth code." : errorMessage));
                    });
        });

    }

    /**
     * Delegates with 0 for both width and height.
     */
    @Override
    public void getUserAvatar(@Nullable MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        getUserAvatar(user, 0, 0, callback);
    }

    /**
     * The loading itself is posted to the UI thread.
     */
    @Override
    public void getUserAvatar(@Nullable MRGSUser user, int width, int height, @NonNull MRGSAvatarCallback callback) {
        MRGSLog.function();
        checkNotNull(user, "MRGSUser cannot be null");
        checkNotNull(user, "MRGSAvatarCallback cannot be null");

        // run in main thread
        MRGSThreadUtil.runOnUiThread(() -> loadAvatar(user, callback));
    }

    /**
     * Fails early when there is no app context or no avatar URL. Otherwise ImageManager loads the
     * image asynchronously, and the listener converts the drawable to a Bitmap or reports an error
     * when the drawable is null.
     */
    private void loadAvatar(@NonNull MRGSUser user, @NonNull MRGSAvatarCallback callback) {
        Context context = MRGService.getAppContext();
        if (context == null) {
            callback.onError(AuthErrors.apiError("AppContext not set"));
            return;
        }

        String uri = user.getAvatarUrl();
        if (isEmpty(uri)) {
            callback.onError(AuthErrors.apiError("avatar uri is empty"));
            return;
        }

        ImageManager.OnImageLoadedListener imageListener = (imageUri, drawable, noUsed) -> {
            if (drawable == null) {
                callback.onError(AuthErrors.apiError("Couldn't retrieve avatar."));
                return;
            }
            callback.onSuccess(GooglePlayUtils.toBitmap(drawable));
        };

        ImageManager.create(context).loadImage(imageListener, Uri.parse(uri));
    }

    /**
     * Each call builds a new wrapper bound to this instance.
     */
    @NonNull
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        return new GooglePlayGamesAchievements(this);
    }

    /**
     * Each call builds a new wrapper bound to this instance.
     */
    @NonNull
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        return new GooglePlayGamesLeaderBoards(this);
    }
}
