/*
 * Adapts a Play Games leaderboard to the MRGS leaderboard interface, reading the id, display name
 * and score order from the wrapped object on each call.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.Leaderboard;

import games.my.mrgs.authentication.MRGSLeaderBoards;

final class GoogleGamesLeaderBoard implements MRGSLeaderBoards.MRGSLeaderboard {
    private final Leaderboard leaderboard;

    public GoogleGamesLeaderBoard(Leaderboard leaderboard) {
        this.leaderboard = leaderboard;
    }

    @Override
    public String getLeaderboardId() {
        return leaderboard.getLeaderboardId();
    }

    @Override
    public String getName() {
        return leaderboard.getDisplayName();
    }

    /**
     * Any score order other than smaller-is-better reports as not ascending.
     */
    @Override
    public boolean isAscending() {
        // Smaller scores rank first on an ascending leaderboard.
        return leaderboard.getScoreOrder() == Leaderboard.SCORE_ORDER_SMALLER_IS_BETTER;
    }
}
