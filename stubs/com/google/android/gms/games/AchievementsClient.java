// Stands in for the Google Play Games v2 AchievementsClient (not served): achievements of the
// signed-in player, kept by GamesStandIn.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class AchievementsClient {
    static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";
    static final String GAMES_PACKAGE = "com.google.android.play.games";

    AchievementsClient() {
    }

    /**
     * Each task here is already complete, computed from GamesStandIn's in-memory state, where the
     * Play Games client completes its tasks later through Play services.
     */
    public Task<AnnotatedData<AchievementBuffer>> load(boolean forceReload) {
        if (GamesStandIn.currentPlayer() == null) {
            return Tasks.forException(new ApiException(GamesStandIn.notSignedIn()));
        }
        return Tasks.forResult(new AnnotatedData<>(new AchievementBuffer(GamesStandIn.achievementSnapshot())));
    }

    public Task<Intent> getAchievementsIntent() {
        if (GamesStandIn.currentPlayer() == null) {
            return Tasks.forException(new ApiException(GamesStandIn.notSignedIn()));
        }
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS).setPackage(GAMES_PACKAGE));
    }

    public void unlock(String id) {
        GamesStandIn.updateAchievement(GamesStandIn.UNLOCK, id, 0);
    }

    public void increment(String id, int numSteps) {
        GamesStandIn.updateAchievement(GamesStandIn.INCREMENT, id, numSteps);
    }

    public Task<Void> revealImmediate(String id) {
        Status failure = GamesStandIn.updateAchievement(GamesStandIn.REVEAL, id, 0);
        return failure == null ? Tasks.forResult(null) : Tasks.forException(new ApiException(failure));
    }

    /** Answers true when the achievement is unlocked after the call. */
    public Task<Boolean> setStepsImmediate(String id, int numSteps) {
        Status failure = GamesStandIn.updateAchievement(GamesStandIn.SET_STEPS, id, numSteps);
        return failure == null ? Tasks.forResult(GamesStandIn.isUnlocked(id)) : Tasks.forException(new ApiException(failure));
    }
}
