/*
 * Wraps the Google Play Games achievements API: loading the achievement list, opening the built-in
 * achievements screen, and unlocking, revealing, incrementing or setting the steps of one
 * achievement. Every public request ends up as a GoogleUIOperation added to the shared
 * MCSGoogleQueue, and the Games API call itself is made only inside that operation's execute,
 * using the GoogleApiClient passed to it. Results arrive through a PendingResult callback and are
 * turned into calls on the caller's callback. Errors from the queue are passed through unchanged,
 * and connection failures are split into a not-logged-in case and a general connection error. The
 * achievements screen is the only path that acts on the queue itself, disconnecting its client
 * when the screen reports that a reconnect is needed.
 */
package com.my.mcsocial;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no state of its own besides the queue, so instances can be shared and every request is
 * independent of the others.
 */
public class MCSGoogleGamesAchievements {
    /**
     * Receives every operation built here, and is also asked to disconnect its client after the
     * achievements screen returns a reconnect-required result.
     */
    private final MCSGoogleQueue mQueue;

    MCSGoogleGamesAchievements(MCSGoogleQueue queue) {
        mQueue = queue;
    }

    /**
     * Exactly one of the two methods is called per getList request, whichever of execute, onError
     * or onConnectionFailed finishes it.
     */
    public interface AchievementListCallback {
        void onSuccess(List<MCSAchievement> achievements);
        void onError(MCSocialException error);
    }

    /**
     * Passing forceLoadData as true asks the Games API to fetch fresh data instead of returning
     * locally cached achievements.
     */
    public void getList(final boolean forceLoadData, final AchievementListCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient apiClient) {
                PendingResult<Achievements.LoadAchievementsResult> result = Games.Achievements.load(apiClient, forceLoadData);
                result.setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult achievementsResult) {
                        if (achievementsResult.getStatus().isSuccess()) {
                            AchievementBuffer achievementBuffer = achievementsResult.getAchievements();
                            // The list is sized from the buffer count up front, so a buffer of 12
                            // achievements fills a list created with capacity 12 and never grows
                            // it.
                            List<MCSAchievement> achievements = new ArrayList<MCSAchievement>(achievementBuffer.getCount());
                            for (int i = 0; i < achievementBuffer.getCount(); i++) {
                                Achievement achievement = achievementBuffer.get(i);
                                MCSAchievement mcsAchievement = new MCSAchievement(achievement);
                                achievements.add(mcsAchievement);
                            }
                            // The buffer is released after every entry has been converted to an
                            // MCSAchievement and before the caller sees the list, so the caller
                            // only ever holds the converted objects.
                            achievementBuffer.release();
                            callback.onSuccess(achievements);
                        } else {
                            // The failed status is not passed on: the caller always gets code -1
                            // with a fixed message, whatever the actual status code was.
                            callback.onError(new MCSocialException(-1, "Не удалось получить ачивки"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException error) {
                callback.onError(error);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Both sign-in-required and resolution-required are reported as
                // MCSNotLoggedInException, so callers can prompt a login; any other error code is
                // wrapped with the whole ConnectionResult.
                if(result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                } else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Has no success method: opening the screen reports nothing back on success, and only queue or
     * connection errors reach this callback.
     */
    public interface ShowAchievementsCallback {
        void onError(MCSocialException error);
    }

    public void showAll(final ShowAchievementsCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(GoogleApiClient apiClient) {
                Activity activity = MCSLifecycle.currentActivity();
                // With no current activity nothing is shown, no listener is registered and the
                // callback is not called.
                if (activity == null) {
                    return;
                }
                // The listener is registered before the activity is started so that the result
                // cannot arrive before anything is listening for it.
                MCSLifecycle.registerResultListener(new MCSLifecycle.ActivityResultListener() {
                    @Override
                    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                        // Results for other request codes are ignored and the listener stays
                        // registered; the first result carrying this code removes it, so each
                        // showAll call handles exactly one result.
                        if (requestCode == 100101) {
                            MCSLifecycle.unregisterResultListener(this);
                            // When the screen reports that a reconnect is required, the queue's
                            // client is disconnected; any other result code, including
                            // cancellation, is ignored.
                            if (resultCode == GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED) {
                                mQueue.disconnectApiClient();
                            }
                        }
                    }
                });

                // The same request code used in the listener's check is used here; changing one
                // without the other leaves the listener registered and the reconnect result
                // unhandled.
                activity.startActivityForResult(Games.Achievements.getAchievementsIntent(apiClient), 100101);
            }

            @Override
            public void onError(MCSocialException error) {
                callback.onError(error);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if(result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(new MCSNotLoggedInException());
                } else {
                    callback.onError(new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Both methods carry the achievement id, so one callback object can be shared across several
     * concurrent requests and still tell their outcomes apart.
     */
    public interface AchievementCallback {
        void onSuccess(String achievementId);
        void onError(String achievementId, MCSocialException error);
    }

    /**
     * Convenience overload that uses only the achievement's id, so it behaves exactly like the
     * string version.
     */
    public void unlock(MCSAchievement achievement, AchievementCallback callback) {
        unlock(achievement.achievementId(), callback);
    }

    public void unlock(final String achievementId, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient apiClient) {
                // The immediate variant is used so a result comes back through the callback,
                // unlike the fire-and-forget unlock call.
                PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements.unlockImmediate(apiClient, achievementId);
                result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        // A deferred network status is treated as success: the update was accepted
                        // locally and will be sent later, so the caller is not told about a
                        // failure.
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
                            // If the result names a different achievement, neither success nor
                            // error is reported for this request.
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            // The real status is dropped here too; every failure is reported with
                            // code -1 and a fixed message.
                            callback.onError(achievementId, new MCSocialException(-1, "Не удалось разблокировать ачивку"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException error) {
                callback.onError(achievementId, error);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Same mapping as in getList, but every error also carries the achievement id the
                // request was made for.
                if(result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Delegates by id, so revealing by object and by id go through the same operation.
     */
    public void reveal(MCSAchievement achievement, AchievementCallback callback) {
        reveal(achievement.achievementId(), callback);
    }

    public void reveal(final String achievementId, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient apiClient) {
                // Revealing makes a hidden achievement visible to the player without unlocking it;
                // success and deferred status are handled the same way as for unlock.
                PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements.revealImmediate(apiClient, achievementId);
                result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            callback.onError(achievementId, new MCSocialException(-1, "Не удалось ачивку сделать видимой для игрока"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException error) {
                callback.onError(achievementId, error);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if(result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Delegates by id; the steps value is passed through unchanged.
     */
    public void increment(MCSAchievement achievement, int steps, AchievementCallback callback) {
        increment(achievement.achievementId(), steps, callback);
    }

    public void increment(final String achievementId, final int steps, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient apiClient) {
                // The steps count is added to the current progress, so calling this twice with 2
                // adds 4 steps in total.
                PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements.incrementImmediate(apiClient, achievementId, steps);
                result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        // As in unlock, a deferred update counts as success, and a mismatched
                        // achievement id produces no callback at all.
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            callback.onError(achievementId, new MCSocialException(-1, "Не удалось увеличить значение многоэтапной ачивки"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException error) {
                callback.onError(achievementId, error);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                if(result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }
        });
    }

    /**
     * Delegates by id; unlike increment, the steps value here is a target rather than an amount to
     * add.
     */
    public void setSteps(MCSAchievement achievement, int steps, AchievementCallback callback) {
        setSteps(achievement.achievementId(), steps, callback);
    }

    public void setSteps(final String achievementId, final int steps, final AchievementCallback callback) {
        mQueue.add(new MCSGoogleQueue.GoogleUIOperation() {
            @Override
            public void execute(final GoogleApiClient apiClient) {
                // Sets the progress to this step count, so sending 5 when the achievement is
                // already at 5 changes nothing.
                PendingResult<Achievements.UpdateAchievementResult> result = Games.Achievements.setStepsImmediate(apiClient, achievementId, steps);
                result.setResultCallback(new ResultCallback<Achievements.UpdateAchievementResult>() {
                    @Override
                    public void onResult(Achievements.UpdateAchievementResult updateAchievementResult) {
                        // Success and deferred results are treated alike, and the callback fires
                        // only when the returned id matches the one requested.
                        if (updateAchievementResult.getStatus().isSuccess() ||
                                updateAchievementResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_NETWORK_ERROR_OPERATION_DEFERRED) {
                            if (updateAchievementResult.getAchievementId().equals(achievementId)) {
                                callback.onSuccess(achievementId);
                            }
                        } else {
                            callback.onError(achievementId, new MCSocialException(-1, "Не удалось установить значение многоэтапной ачивки"));
                        }
                    }
                });
            }

            @Override
            public void onError(MCSocialException error) {
                callback.onError(achievementId, error);
            }

            @Override
            public void onConnectionFailed(ConnectionResult result) {
                // Uses the same login-versus-connection split as every other operation, again
                // tagged with the achievement id.
                if(result.getErrorCode() == ConnectionResult.SIGN_IN_REQUIRED ||
                        result.getErrorCode() == ConnectionResult.RESOLUTION_REQUIRED) {
                    callback.onError(achievementId, new MCSNotLoggedInException());
                } else {
                    callback.onError(achievementId, new MCSGoogleConnectionException(result));
                }
            }
        });
    }
}
