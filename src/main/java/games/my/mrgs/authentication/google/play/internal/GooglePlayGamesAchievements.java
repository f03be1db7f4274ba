/*
 * Implements achievement operations over the Play Games achievements client. Each operation checks
 * its arguments, then asks the authentication object asynchronously whether a user is logged in.
 * It then fetches the current activity from MRGService, builds a client for that activity and
 * issues the request. A failure at any stage goes to the callback's onError, with the achievement
 * id where the callback takes one. getList, showAll, reveal and setSteps report the platform
 * task's outcome, while unlock and increment report success as soon as the request is issued. The
 * overloads that take an MRGSAchievement only forward its id.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import com.google.android.gms.games.AchievementsClient;
import com.google.android.gms.games.PlayGames;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.AchievementBuffer;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.utils.Preconditions;

import java.util.ArrayList;
import java.util.List;

final class GooglePlayGamesAchievements implements MRGSAchievements {
    /**
     * Request code passed with the achievements screen intent; any result handling must match this
     * value.
     */
    private static final int RC_ACHIEVEMENT_UI = 9003;
    /**
     * Source of the asynchronous login check that each operation runs before it touches the
     * client.
     */
    private final GooglePlayGamesImpl authentication;

    GooglePlayGamesAchievements(GooglePlayGamesImpl authentication) {
        this.authentication = authentication;
    }

    /**
     * A client is built from the given activity on each call, so no client is kept between
     * operations.
     */
    private AchievementsClient getAchievementsClient(Activity activity) {
        return PlayGames.getAchievementsClient(activity);
    }

    /**
     * forceReload is passed straight to load. The loaded entries become GoogleGamesAchievement
     * wrappers in buffer order, and the callback receives the list, which is empty if the buffer
     * has no entries.
     */
    @Override
    public void getList(boolean forceReload, MRGSAchievements.MRGSAchievementListCallback callback) {
        MRGSLog.function();
        // A null callback throws here, before any asynchronous work, because every later outcome
        // is reported through it.
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        authentication.isLoggedIn((isLoggedIn) -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            // The activity is read inside the login callback, so it is whichever activity is
            // current when that check completes.
            Activity activity = MRGService.getInstance().getCurrentActivity();

            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            // Each path through this listener ends by calling the callback once.
            getAchievementsClient(activity).load(forceReload).addOnCompleteListener((task) -> {
                // A failed load reports a generic API error, and the task's exception is not
                // passed on.
                if (!task.isSuccessful()) {
                    callback.onError(AuthErrors.apiError("Couldn't get achievements."));
                    return;
                }

                // The wrappers built below keep frozen copies of the entries, so the buffer is
                // released once they are built.
                AchievementBuffer buffer = task.getResult().get();
                // A null buffer from a successful task is reported as an API error rather than as
                // an empty list.
                if (buffer == null) {
                    callback.onError(AuthErrors.apiError("AchievementBuffer is null."));
                    return;
                }

                List<MRGSAchievement> list = new ArrayList<>(buffer.getCount());
                for (int i = 0; i < buffer.getCount(); i++) {
                    Achievement achievement = buffer.get(i);
                    list.add(new GoogleGamesAchievement(achievement.freeze()));
                }
                buffer.release();

                callback.onSuccess(list);
            });
        });
    }

    /**
     * Success is reported once the intent has been launched, not when the user leaves the screen.
     * The failure message carries the exception's text.
     */
    @Override
    public void showAll(MRGSAchievements.MRGSShowAchievementsCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(callback, "MRGSShowAchievementsCallback cannot be null");

        authentication.isLoggedIn((isLoggedIn) -> {
            if (!isLoggedIn) {
                callback.onError(AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();

            if (activity == null) {
                callback.onError(AuthErrors.activityNotAttached());
                return;
            }

            getAchievementsClient(activity).getAchievementsIntent()
                    .addOnSuccessListener((intent) -> {
                        activity.startActivityForResult(intent, RC_ACHIEVEMENT_UI);
                        callback.onSuccess();
                    })
                    .addOnFailureListener((exception) -> callback.onError(AuthErrors.apiError("GoogleGamesAchievements showAll error: " + exception.getMessage())));
        });
    }

    @Override
    public void unlock(MRGSAchievement achievement, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        // achievement must be non-null. Its id is then checked by the string overload.
        unlock(achievement.getAchievementId(), callback);
    }

    /**
     * The task returned by unlock is not observed. onSuccess fires right after the request is
     * handed to the client, without waiting for its outcome.
     */
    @Override
    public void unlock(String achievementId, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn((isLoggedIn) -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();

            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            getAchievementsClient(activity).unlock(achievementId);
            callback.onSuccess(achievementId);
        });
    }

    @Override
    public void reveal(MRGSAchievement achievement, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        reveal(achievement.getAchievementId(), callback);
    }

    /**
     * Uses revealImmediate and waits on its task, so the callback reflects the platform's result.
     */
    @Override
    public void reveal(String achievementId, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn((isLoggedIn) -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();

            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            // The failure text here is fixed and does not include the task's exception.
            getAchievementsClient(activity).revealImmediate(achievementId)
                    .addOnCompleteListener(task -> {
                        if (task.isSuccessful()) {
                            callback.onSuccess(achievementId);
                        } else {
                            callback.onError(achievementId, AuthErrors.apiError("Can not reveal achievement"));
                        }
                    });
        });
    }

    @Override
    public void increment(MRGSAchievement achievement, int steps, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        increment(achievement.getAchievementId(), steps, callback);
    }

    /**
     * steps is passed through unchecked. As with unlock, onSuccess fires as soon as increment is
     * issued, without waiting for a result.
     */
    @Override
    public void increment(String achievementId, int steps, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn((isLoggedIn) -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();

            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            getAchievementsClient(activity).increment(achievementId, steps);
            callback.onSuccess(achievementId);
        });
    }

    @Override
    public void setSteps(MRGSAchievement achievement, int steps, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        setSteps(achievement.getAchievementId(), steps, callback);
    }

    /**
     * Uses setStepsImmediate and reports the task's outcome. steps is passed to the platform
     * unchecked.
     */
    @Override
    public void setSteps(String achievementId, int steps, MRGSAchievements.MRGSAchievementCallback callback) {
        MRGSLog.function();
        Preconditions.checkNotNull(achievementId, "achievementId cannot be null.");
        Preconditions.checkNotNull(callback, "MRGSAchievementCallback cannot be null.");

        authentication.isLoggedIn((isLoggedIn) -> {
            if (!isLoggedIn) {
                callback.onError(achievementId, AuthErrors.notLoggedIn());
                return;
            }

            Activity activity = MRGService.getInstance().getCurrentActivity();

            if (activity == null) {
                callback.onError(achievementId, AuthErrors.activityNotAttached());
                return;
            }

            getAchievementsClient(activity).setStepsImmediate(achievementId, steps).addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    callback.onSuccess(achievementId);
                } else {
                    callback.onError(achievementId, AuthErrors.apiError("Couldn't set achievement step."));
                }
            });
        });
    }
}
