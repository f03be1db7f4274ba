// Stands in for the Google Play Games v2 PlayGames entry point (not served).
package com.google.android.gms.games;

import android.app.Activity;

public final class PlayGames {
    private PlayGames() {
    }

    /**
     * The activity goes unused here; the Play Games library binds the client to it.
     */
    public static GamesSignInClient getGamesSignInClient(Activity activity) {
        PlayGamesSdk.checkInitialized();
        return new GamesSignInClient();
    }

    public static PlayersClient getPlayersClient(Activity activity) {
        PlayGamesSdk.checkInitialized();
        return new PlayersClient();
    }

    public static AchievementsClient getAchievementsClient(Activity activity) {
        PlayGamesSdk.checkInitialized();
        return new AchievementsClient();
    }

    public static LeaderboardsClient getLeaderboardsClient(Activity activity) {
        PlayGamesSdk.checkInitialized();
        return new LeaderboardsClient();
    }
}
