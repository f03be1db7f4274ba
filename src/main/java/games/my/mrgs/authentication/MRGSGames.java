package games.my.mrgs.authentication;

/**
 * Game services of a network: achievements and leaderboards.
 */
public interface MRGSGames {
    /**
     * The two services are reached separately; neither call takes a callback.
     */
    MRGSAchievements getAchievements();

    MRGSLeaderBoards getLeaderBoards();
}
