// Stands in for the Google Play Games service (not served by any registry): the signed-in player,
// achievements, leaderboards and scores, kept in memory. Nobody is signed in until a caller
// (a test) calls signIn; achievements and leaderboards exist once defined here.
package com.google.android.gms.games;

import android.net.Uri;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GamesStandIn {
    private static final Object LOCK = new Object();
    private static final long DAY_MS = 24L * 60 * 60 * 1000;
    /** Page directions of loadMoreScores: 0 the next page, 1 the previous one. */
    private static final int PAGE_PREV = 1;

    private static PlayerData player;
    private static final Map<String, AchievementData> achievements = new LinkedHashMap<>();
    private static final Map<String, LeaderboardData> leaderboards = new LinkedHashMap<>();

    private GamesStandIn() {
    }

    /** Signs a player in; every later call acts for this player. */
    public static Player signIn(String playerId, String displayName, @Nullable Uri iconImageUri, @Nullable Uri hiResImageUri) {
        synchronized (LOCK) {
            player = new PlayerData(playerId, displayName, iconImageUri, hiResImageUri);
            return player;
        }
    }

    public static void signOut() {
        synchronized (LOCK) {
            player = null;
        }
    }

    public static void defineAchievement(String id, String name, String description, int type, int totalSteps, int state) {
        synchronized (LOCK) {
            achievements.put(id, new AchievementData(id, name, description, type, state, 0, totalSteps));
        }
    }

    public static void defineLeaderboard(String id, String name, int scoreOrder) {
        synchronized (LOCK) {
            leaderboards.put(id, new LeaderboardData(id, name, scoreOrder));
        }
    }

    /** Forgets the player, the achievements and the leaderboards. */
    public static void reset() {
        synchronized (LOCK) {
            player = null;
            achievements.clear();
            leaderboards.clear();
        }
    }

    @Nullable
    static Player currentPlayer() {
        synchronized (LOCK) {
            return player;
        }
    }

    static Status notSignedIn() {
        return new Status(CommonStatusCodes.SIGN_IN_REQUIRED, "No player is signed in.");
    }

    static Status unknown(String what, String id) {
        return new Status(CommonStatusCodes.DEVELOPER_ERROR, "Unknown " + what + ": " + id);
    }

    // ---- achievements ----

    static List<Achievement> achievementSnapshot() {
        synchronized (LOCK) {
            List<Achievement> list = new ArrayList<>();
            for (AchievementData a : achievements.values()) {
                list.add(a.copy());
            }
            return list;
        }
    }

    /** Operations on one achievement; answers null on success or the failure status. */
    static final int UNLOCK = 0, REVEAL = 1, INCREMENT = 2, SET_STEPS = 3;

    @Nullable
    static Status updateAchievement(int operation, String id, int steps) {
        synchronized (LOCK) {
            if (player == null) return notSignedIn();
            AchievementData a = achievements.get(id);
            // An unknown achievement id gives DEVELOPER_ERROR here, while Play Games reports its
            // own unknown-achievement status code.
            if (a == null) return unknown("achievement", id);
            boolean incremental = a.type == Achievement.TYPE_INCREMENTAL;
            switch (operation) {
                case UNLOCK:
                    a.state = Achievement.STATE_UNLOCKED;
                    if (incremental) a.currentSteps = a.totalSteps;
                    break;
                case REVEAL:
                    // The collection is ignored and the player's score is ranked among all
                    // players, whereas Play Games ranks it only among friends when the friends
                    // collection is asked for.
                    if (a.state == Achievement.STATE_HIDDEN) a.state = Achievement.STATE_REVEALED;
                    break;
                default:
                    if (!incremental) {
                        // A standard achievement likewise gives DEVELOPER_ERROR rather than the
                        // not-incremental status code that Play Games defines.
                        return new Status(CommonStatusCodes.DEVELOPER_ERROR, "Achievement is not incremental: " + id);
                    }
                    // Steps are not checked: Play Games requires an increment above zero, but here
                    // a negative increment lowers currentSteps, e.g. 3 current steps plus -2 gives
                    // 1.
                    int target = operation == INCREMENT ? a.currentSteps + steps : Math.max(a.currentSteps, steps);
                    a.currentSteps = Math.min(a.totalSteps, target);
                    if (a.state == Achievement.STATE_HIDDEN) a.state = Achievement.STATE_REVEALED;
                    if (a.currentSteps >= a.totalSteps) a.state = Achievement.STATE_UNLOCKED;
                    break;
            }
            return null;
        }
    }

    static boolean isUnlocked(String id) {
        synchronized (LOCK) {
            AchievementData a = achievements.get(id);
            return a != null && a.state == Achievement.STATE_UNLOCKED;
        }
    }

    // ---- leaderboards ----

    static List<Leaderboard> leaderboardSnapshot() {
        synchronized (LOCK) {
            return new ArrayList<>(leaderboards.values());
        }
    }

    @Nullable
    static Leaderboard leaderboard(String id) {
        synchronized (LOCK) {
            return leaderboards.get(id);
        }
    }

    @Nullable
    static Status submitScore(String leaderboardId, long score) {
        synchronized (LOCK) {
            if (player == null) return notSignedIn();
            LeaderboardData board = leaderboards.get(leaderboardId);
            if (board == null) return unknown("leaderboard", leaderboardId);
            board.entries.add(new Entry(player, score, System.currentTimeMillis()));
            return null;
        }
    }

    /** The signed-in player's ranked score, or null when the player has none in this span. */
    @Nullable
    static LeaderboardScore playerScore(String leaderboardId, int timeSpan) {
        synchronized (LOCK) {
            List<LeaderboardScore> ranked = ranked(leaderboards.get(leaderboardId), timeSpan);
            int index = playerIndex(leaderboardId, ranked);
            return index < 0 ? null : ranked.get(index);
        }
    }

    /** A page of the ranked scores; centred on the signed-in player when centred is true. */
    static LeaderboardScoreBuffer page(String leaderboardId, int timeSpan, int collection, int max, boolean centred) {
        synchronized (LOCK) {
            List<LeaderboardScore> ranked = ranked(leaderboards.get(leaderboardId), timeSpan);
            int start = 0;
            if (centred) {
                int index = playerIndex(leaderboardId, ranked);
                if (index >= 0) start = Math.max(0, index - max / 2);
            }
            return slice(leaderboardId, timeSpan, collection, ranked, start, max);
        }
    }

    /** The page after or before a loaded one (page direction as LeaderboardsClient takes it). */
    static LeaderboardScoreBuffer morePage(LeaderboardScoreBuffer previous, int max, int pageDirection) {
        synchronized (LOCK) {
            String id = previous.getLeaderboardId();
            List<LeaderboardScore> ranked = ranked(leaderboards.get(id), previous.getTimeSpan());
            int start = pageDirection == PAGE_PREV
                    ? Math.max(0, previous.getStart() - max)
                    : previous.getStart() + previous.getCount();
            int end = pageDirection == PAGE_PREV ? previous.getStart() : Integer.MAX_VALUE;
            return slice(id, previous.getTimeSpan(), previous.getCollection(), ranked, start, Math.min(max, end - start));
        }
    }

    private static LeaderboardScoreBuffer slice(String id, int timeSpan, int collection, List<LeaderboardScore> ranked, int start, int max) {
        int from = Math.min(start, ranked.size());
        int to = Math.min(ranked.size(), from + Math.max(0, max));
        return new LeaderboardScoreBuffer(id, timeSpan, collection, from, new ArrayList<>(ranked.subList(from, to)));
    }

    private static int playerIndex(String leaderboardId, List<LeaderboardScore> ranked) {
        if (player == null || leaderboards.get(leaderboardId) == null) return -1;
        for (int i = 0; i < ranked.size(); i++) {
            if (player.getPlayerId().equals(ranked.get(i).getScoreHolder().getPlayerId())) return i;
        }
        return -1;
    }

    /** Each player's best score submitted within the time span, best first. */
    private static List<LeaderboardScore> ranked(@Nullable LeaderboardData board, int timeSpan) {
        List<LeaderboardScore> result = new ArrayList<>();
        if (board == null) return result;
        long now = System.currentTimeMillis();
        // Daily and weekly spans are rolling windows of 24 hours and 7 days back from now, unlike
        // Play Games, whose daily and weekly boards reset at fixed times; any other span counts
        // every entry.
        long window = timeSpan == LeaderboardVariant.TIME_SPAN_DAILY ? DAY_MS
                : timeSpan == LeaderboardVariant.TIME_SPAN_WEEKLY ? 7 * DAY_MS : Long.MAX_VALUE;
        boolean larger = board.scoreOrder == Leaderboard.SCORE_ORDER_LARGER_IS_BETTER;
        Map<String, Entry> best = new LinkedHashMap<>();
        for (Entry e : board.entries) {
            if (now - e.time > window) continue;
            Entry old = best.get(e.holder.getPlayerId());
            if (old == null || (larger ? e.score > old.score : e.score < old.score)) best.put(e.holder.getPlayerId(), e);
        }
        List<Entry> sorted = new ArrayList<>(best.values());
        sorted.sort((a, b) -> larger ? Long.compare(b.score, a.score) : Long.compare(a.score, b.score));
        for (int i = 0; i < sorted.size(); i++) {
            Entry e = sorted.get(i);
            result.add(new ScoreData(e.holder, i + 1, e.score));
        }
        return result;
    }

    // ---- data ----

    private static final class PlayerData implements Player {
        private final String id;
        private final String name;
        private final Uri icon;
        private final Uri hiRes;

        PlayerData(String id, String name, Uri icon, Uri hiRes) {
            this.id = id;
            this.name = name;
            this.icon = icon;
            this.hiRes = hiRes;
        }

        @Override public String getPlayerId() { return id; }
        @Override public String getDisplayName() { return name; }
        @Override public Uri getIconImageUri() { return icon; }
        @Override public Uri getHiResImageUri() { return hiRes; }
    }

    private static final class AchievementData implements Achievement {
        final String id, name, description;
        final int type, totalSteps;
        int state, currentSteps;

        AchievementData(String id, String name, String description, int type, int state, int currentSteps, int totalSteps) {
            this.id = id;
            this.name = name;
            this.description = description;
            this.type = type;
            this.state = state;
            this.currentSteps = currentSteps;
            this.totalSteps = totalSteps;
        }

        AchievementData copy() {
            return new AchievementData(id, name, description, type, state, currentSteps, totalSteps);
        }

        @Override public String getAchievementId() { return id; }
        @Override public String getName() { return name; }
        @Override public String getDescription() { return description; }
        @Override public int getType() { return type; }
        @Override public int getState() { return state; }
        @Override public int getCurrentSteps() { return currentSteps; }
        @Override public int getTotalSteps() { return totalSteps; }
        @Override public Achievement freeze() { return copy(); }
    }

    private static final class LeaderboardData implements Leaderboard {
        final String id, name;
        final int scoreOrder;
        final List<Entry> entries = new ArrayList<>();

        LeaderboardData(String id, String name, int scoreOrder) {
            this.id = id;
            this.name = name;
            this.scoreOrder = scoreOrder;
        }

        @Override public String getLeaderboardId() { return id; }
        @Override public String getDisplayName() { return name; }
        @Override public int getScoreOrder() { return scoreOrder; }
        @Override public Leaderboard freeze() { return new LeaderboardData(id, name, scoreOrder); }
    }

    private static final class Entry {
        final Player holder;
        final long score, time;

        Entry(Player holder, long score, long time) {
            this.holder = holder;
            this.score = score;
            this.time = time;
        }
    }

    private static final class ScoreData implements LeaderboardScore {
        final Player holder;
        final long rank, score;

        ScoreData(Player holder, long rank, long score) {
            this.holder = holder;
            this.rank = rank;
            this.score = score;
        }

        @Override public long getRank() { return rank; }
        @Override public String getDisplayRank() { return String.valueOf(rank); }
        @Override public long getRawScore() { return score; }
        /**
         * The display score is the bare number, whereas Play Games formats it by the leaderboard's
         * score format, e.g. as a time or an amount of money.
         */
        @Override public String getDisplayScore() { return String.valueOf(score); }
        @Override public Player getScoreHolder() { return holder; }
    }
}
