// Stands in for the Google Play Games LeaderboardBuffer (not served): loaded leaderboards.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardBuffer {
    private final List<Leaderboard> items;

    public LeaderboardBuffer(List<Leaderboard> items) {
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public Leaderboard get(int position) {
        return items.get(position);
    }

    /** Frees the loaded entries; the buffer is empty afterwards. */
    public void release() {
        items.clear();
    }
}
