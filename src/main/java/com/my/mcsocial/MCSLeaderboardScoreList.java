/*
 * Wraps one page of leaderboard scores with its leaderboard id. scores() turns the buffer into
 * MCSLeaderboardScore copies, and the package-level buffer() hands the raw buffer back for paging.
 */
package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of leaderboard scores; keeps the buffer so getMoreScores can page on from it.
 */
public class MCSLeaderboardScoreList {
    private final String mLeaderboardId;
    private final LeaderboardScoreBuffer mBuffer;

    public MCSLeaderboardScoreList(String leaderboardId, LeaderboardScoreBuffer buffer) {
        mLeaderboardId = leaderboardId;
        mBuffer = buffer;
    }

    public String leaderboardId() {
        return mLeaderboardId;
    }

    LeaderboardScoreBuffer buffer() {
        return mBuffer;
    }

    public List<MCSLeaderboardScore> scores() {
        // Builds a fresh list on every call, reading the buffer entries in index order; an empty
        // buffer gives an empty list.
        List<MCSLeaderboardScore> scores = new ArrayList<MCSLeaderboardScore>(mBuffer.getCount());
        for (int i = 0; i < mBuffer.getCount(); i++) {
            scores.add(new MCSLeaderboardScore(mBuffer.get(i), mLeaderboardId));
        }
        return scores;
    }
}
