/*
 * Holds the id and display name read once from a Games leaderboard, so both stay readable without
 * the source object.
 */
package com.my.mcsocial;

import com.google.android.gms.games.leaderboard.Leaderboard;

/**
 * Copy of a Google Play Games leaderboard's metadata.
 */
public class MCSLeaderboard {
    private final String mId;
    private final String mName;

    public MCSLeaderboard(Leaderboard leaderboard) {
        mId = leaderboard.getLeaderboardId();
        mName = leaderboard.getDisplayName();
    }

    public String leaderboardId() {
        return mId;
    }

    public String name() {
        return mName;
    }
}
