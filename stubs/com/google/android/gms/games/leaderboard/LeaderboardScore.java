// Stands in for the Google Play Games leaderboard score (not served): the members the project calls.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public interface LeaderboardScore {
    long getRank();

    String getDisplayRank();

    long getRawScore();

    String getDisplayScore();

    Player getScoreHolder();
}
