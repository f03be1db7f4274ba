// Part of the Google Play Games stand-in (not served): the result of a v1 Games call, carrying the
// status and whatever the call loaded.
package com.google.android.gms.games;

import androidx.annotation.NonNull;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;

final class GamesResult implements Achievements.LoadAchievementsResult, Achievements.UpdateAchievementResult,
        Leaderboards.LeaderboardMetadataResult, Leaderboards.LoadPlayerScoreResult,
        Leaderboards.LoadScoresResult, Leaderboards.SubmitScoreResult {
    private final Status status;
    AchievementBuffer achievements;
    String achievementId;
    LeaderboardBuffer leaderboards;
    LeaderboardScore score;
    Leaderboard leaderboard;
    LeaderboardScoreBuffer scores;
    ScoreSubmissionData scoreData;

    GamesResult(Status status) {
        this.status = status;
    }

    @NonNull
    @Override
    public Status getStatus() {
        return status;
    }

    @Override
    public AchievementBuffer getAchievements() {
        return achievements;
    }

    @Override
    public String getAchievementId() {
        return achievementId;
    }

    @Override
    public LeaderboardBuffer getLeaderboards() {
        return leaderboards;
    }

    @Override
    public LeaderboardScore getScore() {
        return score;
    }

    @Override
    public Leaderboard getLeaderboard() {
        return leaderboard;
    }

    @Override
    public LeaderboardScoreBuffer getScores() {
        return scores;
    }

    @Override
    public ScoreSubmissionData getScoreData() {
        return scoreData;
    }
}
