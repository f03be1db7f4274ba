/*
 * One entry of a leaderboard: rank and score, each as a number and as a display string, plus the
 * player who holds it.
 */
package games.my.mrgs.authentication;

/**
 * A score of a leaderboard.
 */
public interface MRGSScore {
    String getLeaderboardId();

    long getRank();

    String getDisplayRank();

    long getRawScore();

    String getDisplayScore();

    MRGSUser getPlayer();

    String getSocialId();
}
