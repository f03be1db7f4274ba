/*
 * Bridges Google Play Games leaderboards to the MRGS leaderboard interface: it lists leaderboards,
 * opens their screens, submits scores and loads score pages. Each public call first asks the
 * GooglePlayGamesImpl whether the user is logged in, then takes the current Activity from
 * MRGService, and only then calls a LeaderboardsClient built for that Activity. Results are
 * converted to MRGS types and errors to AuthErrors, passed back with the leaderboard id where
 * there is one. The prevResult map is shared between the score-list calls: getTopScores and
 * getPlayerCenteredScores store their last buffer there, and getMoreScores pages forward or
 * backward from it, so one of them must run first for a given id.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.games.AnnotatedData;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * Built with the GooglePlayGamesImpl whose login check gates each public call and whose
 * getCurrentUser call comes before every score load.
 */
final class GooglePlayGamesLeaderBoards implements MRGSLeaderBoards {

    /**
     * Passed to startActivityForResult by both showAll and show, so the host Activity sees the
     * same request code whichever screen was opened.
     */
    private static final int LEADERBOARD_REQUEST_CODE = 2;

    /**
     * Source of the isLoggedIn and getCurrentUser answers that each public call waits on before
     * touching the client.
     */
    private final GooglePlayGamesImpl authentication;
    
    // Last loaded score buffer per leaderboard, used to page with getMoreScores.
    private final HashMap<String, LeaderboardScoreBuffer> prevResult = new HashMap<>();

    GooglePlayGamesLeaderBoards(GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * A fresh client is taken from the Activity that is current at call time, so no client
     * outlives an Activity change.
     */
    private LeaderboardsClient getLeaderboardsClient(@NonNull Activity activity) {
        return PlayGames.getLeaderboardsClient(activity);
    }

    /**
     * forceReload goes straight to loadLeaderboardMetadata; failures come back as not logged in,
     * no Activity, a failed task or a null buffer, each through onError.
     */
    @Override
    public void getList(boolean forceReload, final MRGSLeaderboardListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSLeaderboardListCallback cannot be null.");
        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            LeaderboardsClient leaderboardsClient = getLeaderboardsClient(activity);
            // The complete listener runs once the task ends, on success or failure, which is why
            // isSuccessful is checked before getResult.
            leaderboardsClient.loadLeaderboardMetadata(forceReload).addOnCompleteListener(task -> {
                if (!task.isSuccessful()) {
                    callback.onError(AuthErrors.apiError("Couldn't get leaderboards list."));
                    return;
                }

                AnnotatedData<LeaderboardBuffer> annotatedData = task.getResult();
                LeaderboardBuffer leaderboardBuffer = annotatedData.get();
                if (leaderboardBuffer == null) {
                    callback.onError(AuthErrors.apiError("LeaderboardBuffer is null."));
                    return;
                }

                // A frozen copy of each Leaderboard is wrapped in a GoogleGamesLeaderBoard as the
                // buffer is read, and the buffer is then released; an empty buffer yields an empty
                // list through onSuccess.
                List<MRGSLeaderboard> list = new ArrayList<>(leaderboardBuffer.getCount());
                for (int i = 0; i < leaderboardBuffer.getCount(); i++) {
                    Leaderboard leaderboard = leaderboardBuffer.get(i);
                    MRGSLeaderboard mrgsLeaderboard = new GoogleGamesLeaderBoard(leaderboard.freeze());
                    list.add(mrgsLeaderboard);
                }
                // Releasing here is possible because the list holds only frozen copies, which keep
                // their data after the buffer is gone.
                leaderboardBuffer.release();
                callback.onSuccess(list);
            });
        });
    }

    /**
     * Errors pass an empty id because no single leaderboard is involved. onSuccess fires as soon
     * as the screen is launched, not when the user closes it.
     */
    @Override
    public void showAll(final MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError("", AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError("", AuthErrors.activityNotAttached());
                return;
            }

            // The intent comes from a task, so the screen is started only inside its success
            // listener, with the Activity captured before the request.
            getLeaderboardsClient(activity).getAllLeaderboardsIntent()
                    .addOnSuccessListener(intent -> {
                        activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                        callback.onSuccess();
                    })
                    .addOnFailureListener(e -> {
                        callback.onError("", AuthErrors.apiError("GoogleGamesLeaderBoards showAll error: " + e.getMessage()));
                    });
        });
    }

    /**
     * Calls getLeaderboardId on the argument directly, so a null leaderboard throws here before
     * any login check runs.
     */
    @Override
    public void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        show(leaderboard.getLeaderboardId(), callback);
    }

    /**
     * Opens one leaderboard's screen. Errors carry the leaderboard id.
     */
    @Override
    public void show(@NonNull String leaderboardId, MRGSShowLeaderboardCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSShowLeaderboardCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            // On success the leaderboard's screen is launched under the shared request code. A
            // failed intent lookup reports the exception message, prefixed, with this id.
            getLeaderboardsClient(activity).getLeaderboardIntent(leaderboardId)
                    .addOnSuccessListener(intent -> {
                        activity.startActivityForResult(intent, LEADERBOARD_REQUEST_CODE);
                        callback.onSuccess();
                    })
                    .addOnFailureListener(e -> {
                        callback.onError(leaderboardId, AuthErrors.apiError("GoogleGamesLeaderBoards show error: " + e.getMessage()));
                    });
        });
    }

    /**
     * Unwraps the leaderboard to its id and takes the string overload; a null leaderboard throws
     * before any check.
     */
    @Override
    public void submitScore(MRGSLeaderboard leaderboard, long score, final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        submitScore(leaderboard.getLeaderboardId(), score, callback);
    }

    /**
     * Reports the same id and score back to the caller. Login and Activity checks run first, and
     * each failure reaches onError with the id.
     */
    @Override
    public void submitScore(@NonNull String leaderboardId, long score, final MRGSSubmitScoreCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSSubmitScoreCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }
            // The client's submitScore returns nothing to wait on, so onSuccess follows at once
            // with the submitted values.
            getLeaderboardsClient(activity).submitScore(leaderboardId, score);
            callback.onSuccess(leaderboardId, score);
        });
    }

    @Override
    public void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan, int collection, MRGSGetScoreCallback callback) {
        MRGSLog.function();
        getCurrentPlayerScore(leaderboard.getLeaderboardId(), timeSpan, collection, callback);
    }

    /**
     * timeSpan and collection are handed to the client unchanged. A getCurrentUser error reaches
     * the caller with this id attached.
     */
    @Override
    public void getCurrentPlayerScore(@NonNull String leaderboardId,
                                      int timeSpan, int collection,
                                      MRGSGetScoreCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }
            // The user is fetched first; each returned score carries its own holder.
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@Nullable MRGSUser user) {
                    getLeaderboardsClient(activity)
                            .loadCurrentPlayerLeaderboardScore(leaderboardId, timeSpan, collection)
                            .addOnCompleteListener(task -> {
                                // The default message is kept unless the task holds an exception
                                // with a non-null message. The catch means a throw from reading it
                                // still ends in onError.
                                if (!task.isSuccessful()) {
                                    String message = "getLeaderboardsClient, failed: Couldn't retrieve LeaderboardScore";
                                    try {
                                        Exception exception = task.getException();
                                        if (exception != null && exception.getMessage() != null) {
                                            message = exception.getMessage();
                                            MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + exception);
                                        }
                                    } catch (Throwable e) {
                                        MRGSLog.error("MRGSGoogleGames getCurrentPlayerScore: " + e);
                                    }
                                    callback.onError(leaderboardId, AuthErrors.apiError(message));
                                    return;
                                }
                                AnnotatedData<LeaderboardScore> annotatedData = task.getResult();
                                LeaderboardScore leaderboardScore = annotatedData.get();
                                // The score holder becomes the MRGSUser through
                                // GooglePlayUtils.toMRGSUser, and a null score is reported as an
                                // API error instead of a success.
                                if (leaderboardScore != null) {
                                    callback.onSuccess(new GoogleGamesScore(leaderboardId, leaderboardScore, GooglePlayUtils.toMRGSUser(leaderboardScore.getScoreHolder()), "google_play_games"));
                                } else {
                                    callback.onError(leaderboardId, AuthErrors.apiError("MRGSGoogleGames getCurrentPlayerScore, failed: LeaderboardScore is null"));
                                }
                            });
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    @Override
    public void getTopScores(MRGSLeaderboard leaderboard,
                             int timeSpan, int collection,
                             int maxResult, boolean forceReload,
                             MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getTopScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResult, forceReload, callback);
    }

    /**
     * Loads the top maxResult scores for the given span and collection. The returned buffer
     * becomes the paging anchor that getMoreScores reads for this id.
     */
    @Override
    public void getTopScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResult, final boolean forceReload,
                             final MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(@Nullable MRGSUser user) {
                    getLeaderboardsClient(activity)
                            .loadTopScores(leaderboardId, timeSpan, collection, maxResult, forceReload)
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                    return;
                                }

                                AnnotatedData<LeaderboardsClient.LeaderboardScores> annotatedData = task.getResult();
                                LeaderboardsClient.LeaderboardScores leaderboardScores = annotatedData.get();
                                if (leaderboardScores == null) {
                                    callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                    return;
                                }

                                // getMRGSScores both converts the buffer and records it in
                                // prevResult, so this call decides where the next getMoreScores
                                // starts.
                                LeaderboardScoreBuffer leaderboardScoreBuffer = leaderboardScores.getScores();
                                List<MRGSScore> scores = getMRGSScores(leaderboardId, leaderboardScoreBuffer);
                                callback.onSuccess(scores);
                            });
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    @Override
    public void getPlayerCenteredScores(MRGSLeaderboard leaderboard,
                                        int timeSpan, int collection,
                                        int maxResults, boolean forceReload,
                                        MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        getPlayerCenteredScores(leaderboard.getLeaderboardId(), timeSpan, collection, maxResults, forceReload, callback);
    }

    /**
     * Same steps as getTopScores, but the window is centred on the current player; its buffer
     * likewise replaces the paging anchor for this id.
     */
    @Override
    public void getPlayerCenteredScores(@NonNull String leaderboardId, int timeSpan, int collection, int maxResults,
                                        final boolean forceReload, final MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }
            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    getLeaderboardsClient(activity)
                            .loadPlayerCenteredScores(leaderboardId, timeSpan, collection, maxResults, forceReload)
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                    return;
                                }

                                AnnotatedData<LeaderboardsClient.LeaderboardScores> annotatedData = task.getResult();
                                LeaderboardsClient.LeaderboardScores leaderboardScores = annotatedData.get();
                                if (leaderboardScores == null) {
                                    callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                    return;
                                }

                                LeaderboardScoreBuffer leaderboardScoreBuffer = leaderboardScores.getScores();
                                List<MRGSScore> scores = getMRGSScores(leaderboardId, leaderboardScoreBuffer);
                                callback.onSuccess(scores);
                            });
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }

    /**
     * Converts a score buffer and updates the paging anchor. For example, 25 entries give a
     * 25-item list and store the buffer under the id. Zero entries give an empty list and remove
     * the id, so a later getMoreScores returns an empty list without a request.
     */
    private List<MRGSScore> getMRGSScores(String leaderboardId,
                                          LeaderboardScoreBuffer leaderboardScoreBuffer) {
        List<MRGSScore> scores = new ArrayList<>(leaderboardScoreBuffer.getCount());
        if (leaderboardScoreBuffer.getCount() == 0) {
            prevResult.remove(leaderboardId);
        } else {
            for (int i = 0; i < leaderboardScoreBuffer.getCount(); i++) {
                // Each entry is wrapped with its leaderboard id, its holder turned into an
                // MRGSUser, and the fixed provider tag.
                MRGSScore score = new GoogleGamesScore(leaderboardId, leaderboardScoreBuffer.get(i), GooglePlayUtils.toMRGSUser(leaderboardScoreBuffer.get(i).getScoreHolder()), "google_play_games");
                scores.add(score);
            }
            // Overwrites any earlier buffer for this id, so paging always continues from the most
            // recently loaded page.
            prevResult.put(leaderboardId, leaderboardScoreBuffer);
        }
        return scores;
    }

    /**
     * Pages from the buffer last stored for this id, in the direction given by pageDirection.
     * Checks login, Activity and the current user first, like the other score loads.
     */
    @Override
    public void getMoreScores(@NonNull String leaderboardId,
                              int maxResult, int pageDirection,
                              MRGSGetScoreListCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "leaderboardId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSGetScoreListCallback cannot be null.");

        authentication.isLoggedIn(isLoggedIn -> {
            if (!isLoggedIn) {
                callback.onError(leaderboardId, AuthErrors.notLoggedIn());
                return;
            }
            Activity activity = MRGService.getInstance().getCurrentActivity();
            if (activity == null) {
                callback.onError(leaderboardId, AuthErrors.activityNotAttached());
                return;
            }

            authentication.getCurrentUser(new MRGSAuthentication.UserCallback() {
                @Override
                public void onSuccess(MRGSUser user) {
                    // With no stored buffer, either never loaded or cleared by an empty page, this
                    // answers success with an empty list and makes no client call.
                    LeaderboardScoreBuffer leaderboardScoreBuffer = prevResult.get(leaderboardId);
                    if (leaderboardScoreBuffer == null) {
                        callback.onSuccess(Collections.emptyList());
                        return;
                    }

                    // The stored buffer tells the client where the previous page ended; maxResult
                    // and pageDirection are passed through unchanged.
                    getLeaderboardsClient(activity)
                            .loadMoreScores(leaderboardScoreBuffer, maxResult, pageDirection)
                            .addOnCompleteListener(task -> {
                                if (!task.isSuccessful()) {
                                    callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                    return;
                                }

                                AnnotatedData<LeaderboardsClient.LeaderboardScores> annotatedData = task.getResult();
                                LeaderboardsClient.LeaderboardScores leaderboardScores = annotatedData.get();
                                if (leaderboardScores == null) {
                                    callback.onError(leaderboardId, AuthErrors.apiError("Couldn't download user's scores."));
                                    return;
                                }

                                LeaderboardScoreBuffer leaderboardScoreBufferNext = leaderboardScores.getScores();
                                // The new page replaces the anchor, so repeated calls keep walking
                                // in the same direction until an empty page clears it.
                                List<MRGSScore> scores = getMRGSScores(leaderboardId, leaderboardScoreBufferNext);
                                callback.onSuccess(scores);
                            });
                }

                @Override
                public void onError(MRGSError error) {
                    callback.onError(leaderboardId, error);
                }
            });
        });
    }
}
