// Stands in for the Google Play Games v2 LeaderboardsClient (not served): leaderboards and scores
// kept by GamesStandIn.
package com.google.android.gms.games;

import android.content.Intent;

import androidx.annotation.Nullable;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class LeaderboardsClient {
    static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.VIEW_LEADERBOARDS";
    static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.VIEW_LEADERBOARD_SCORES";
    static final String EXTRA_LEADERBOARD_ID = "com.google.android.gms.games.LEADERBOARD_ID";

    LeaderboardsClient() {
    }

    /** One page of scores with the leaderboard it belongs to. */
    public static final class LeaderboardScores {
        private final Leaderboard leaderboard;
        private final LeaderboardScoreBuffer scores;

        LeaderboardScores(Leaderboard leaderboard, LeaderboardScoreBuffer scores) {
            this.leaderboard = leaderboard;
            this.scores = scores;
        }

        public Leaderboard getLeaderboard() {
            return leaderboard;
        }

        public LeaderboardScoreBuffer getScores() {
            return scores;
        }
    }

    public Task<AnnotatedData<LeaderboardBuffer>> loadLeaderboardMetadata(boolean forceReload) {
        if (GamesStandIn.currentPlayer() == null) return failed(GamesStandIn.notSignedIn());
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardBuffer(GamesStandIn.leaderboardSnapshot())));
    }

    public Task<Intent> getAllLeaderboardsIntent() {
        if (GamesStandIn.currentPlayer() == null) return failed(GamesStandIn.notSignedIn());
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS).setPackage(AchievementsClient.GAMES_PACKAGE));
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Status failure = check(leaderboardId);
        if (failure != null) return failed(failure);
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARD).setPackage(AchievementsClient.GAMES_PACKAGE)
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId));
    }

    public void submitScore(String leaderboardId, long score) {
        GamesStandIn.submitScore(leaderboardId, score);
    }

    public Task<AnnotatedData<LeaderboardScore>> loadCurrentPlayerLeaderboardScore(String leaderboardId, int span, int leaderboardCollection) {
        Status failure = check(leaderboardId);
        if (failure != null) return failed(failure);
        // The collection is ignored here as well.
        return Tasks.forResult(new AnnotatedData<>(GamesStandIn.playerScore(leaderboardId, span)));
    }

    public Task<AnnotatedData<LeaderboardScores>> loadTopScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return scores(leaderboardId, span, leaderboardCollection, maxResults, false);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadPlayerCenteredScores(String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
        return scores(leaderboardId, span, leaderboardCollection, maxResults, true);
    }

    public Task<AnnotatedData<LeaderboardScores>> loadMoreScores(LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
        Status failure = check(buffer.getLeaderboardId());
        if (failure != null) return failed(failure);
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(GamesStandIn.leaderboard(buffer.getLeaderboardId()),
                GamesStandIn.morePage(buffer, maxResults, pageDirection))));
    }

    /**
     * The collection is only copied onto the page in this stub; Play Games limits a friends
     * collection to friends, while here every player counts.
     */
    private Task<AnnotatedData<LeaderboardScores>> scores(String leaderboardId, int span, int collection, int max, boolean centred) {
        Status failure = check(leaderboardId);
        if (failure != null) return failed(failure);
        return Tasks.forResult(new AnnotatedData<>(new LeaderboardScores(GamesStandIn.leaderboard(leaderboardId),
                GamesStandIn.page(leaderboardId, span, collection, max, centred))));
    }

    @Nullable
    static Status check(String leaderboardId) {
        if (GamesStandIn.currentPlayer() == null) return GamesStandIn.notSignedIn();
        if (GamesStandIn.leaderboard(leaderboardId) == null) return GamesStandIn.unknown("leaderboard", leaderboardId);
        return null;
    }

    private static <T> Task<T> failed(Status status) {
        return Tasks.forException(new ApiException(status));
    }
}
