// Stands in for the Google Play Games leaderboard (not served): the members the project calls.
package com.google.android.gms.games.leaderboard;

public interface Leaderboard {
    int SCORE_ORDER_SMALLER_IS_BETTER = 0;
    int SCORE_ORDER_LARGER_IS_BETTER = 1;

    String getLeaderboardId();

    String getDisplayName();

    int getScoreOrder();

    /** A copy that outlives the buffer it came from. */
    Leaderboard freeze();
}
