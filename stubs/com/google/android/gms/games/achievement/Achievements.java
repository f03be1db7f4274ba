// Stands in for the Google Play Games v1 Achievements API on GoogleApiClient (not served): the
// calls the project makes, answered from GamesStandIn (see Games.Achievements).
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;

public interface Achievements {
    interface LoadAchievementsResult extends Result {
        AchievementBuffer getAchievements();
    }

    interface UpdateAchievementResult extends Result {
        String getAchievementId();
    }

    PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload);

    Intent getAchievementsIntent(GoogleApiClient client);

    PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id);

    PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id);

    PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps);

    PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps);
}
