/*
 * Copies one leaderboard entry's rank and score, both as numbers and as display text, together
 * with the leaderboard id the caller passes in.
 */
package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

/**
 * One score of a leaderboard; a player without a score there gets rank -1 and score 0.
 */
public class MCSLeaderboardScore {
    private final String mLeaderboardId;
    private final long mRank;
    private final String mDisplayRank;
    private final long mRawScore;
    private final String mDisplayScore;

    public MCSLeaderboardScore(LeaderboardScore score, String leaderboardId) {
        mLeaderboardId = leaderboardId;
        // A null score is checked for in each of the four fields, so none of the getters ever
        // reads from a missing score.
        mRank = score != null ? score.getRank() : -1;
        mDisplayRank = score != null ? score.getDisplayRank() : "";
        mRawScore = score != null ? score.getRawScore() : 0;
        mDisplayScore = score != null ? score.getDisplayScore() : "";
    }

    public String leaderboardId() {
        return mLeaderboardId;
    }

    public long rank() {
        return mRank;
    }

    public String displayRank() {
        return mDisplayRank;
    }

    public long rawScore() {
        return mRawScore;
    }

    public String displayScore() {
        return mDisplayScore;
    }
}
