// Stands in for the Google Play Games LeaderboardScoreBuffer (not served): one page of ranked
// scores, remembering where it lies so that the next or previous page can be loaded from it.
package com.google.android.gms.games.leaderboard;

import java.util.ArrayList;
import java.util.List;

public final class LeaderboardScoreBuffer {
    private final String leaderboardId;
    private final int timeSpan;
    private final int collection;
    private final int start;
    private final List<LeaderboardScore> items;

    public LeaderboardScoreBuffer(String leaderboardId, int timeSpan, int collection, int start, List<LeaderboardScore> items) {
        this.leaderboardId = leaderboardId;
        this.timeSpan = timeSpan;
        this.collection = collection;
        this.start = start;
        this.items = new ArrayList<>(items);
    }

    public int getCount() {
        return items.size();
    }

    public LeaderboardScore get(int position) {
        return items.get(position);
    }

    public String getLeaderboardId() {
        return leaderboardId;
    }

    public int getTimeSpan() {
        return timeSpan;
    }

    public int getCollection() {
        return collection;
    }

    /** Position of the first score of this page among all ranked scores. */
    public int getStart() {
        return start;
    }
}
