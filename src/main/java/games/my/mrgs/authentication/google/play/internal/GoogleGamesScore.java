/*
 * Holds one leaderboard score for the MRGS score interface. Rank and score values are read from
 * the wrapped platform score on each call, while the leaderboard id, player and social id are
 * fixed at construction exactly as given.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.leaderboard.LeaderboardScore;

import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;

/**
 * Joins a platform score with the leaderboard id and player supplied by the caller (the player is
 * the score's own holder).
 */
final class GoogleGamesScore implements MRGSScore {
    private final String leaderBoardId;
    private final LeaderboardScore score;
    private final MRGSUser player;
    private final String socialId;


    /**
     * No argument is checked, so a null score makes each rank and score getter throw
     * NullPointerException.
     */
    GoogleGamesScore(String leaderBoardId, LeaderboardScore score, MRGSUser player, String socialId) {
        this.leaderBoardId = leaderBoardId;
        this.score = score;
        this.player = player;
        this.socialId = socialId;
    }

    @Override
    public String getLeaderboardId() {
        return leaderBoardId;
    }

    @Override
    public long getRank() {
        return score.getRank();
    }

    @Override
    public String getDisplayRank() {
        return score.getDisplayRank();
    }

    @Override
    public long getRawScore() {
        return score.getRawScore();
    }

    @Override
    public String getDisplayScore() {
        return score.getDisplayScore();
    }

    @Override
    public MRGSUser getPlayer() {
        return player;
    }

    /**
     * Returns the social id passed to the constructor rather than a constant, so it can differ
     * from the module's SOCIAL_ID.
     */
    @Override
    public String getSocialId() {
        return socialId;
    }
}
