/*
 * Declares leaderboard access for a network's game service: listing and showing boards, submitting
 * the player's score and loading scores. Most operations come in two overloads, one taking a
 * leaderboard object and one taking its id string. Each operation reports through a callback. The
 * error callbacks that carry an id let one callback tell apart failures on several boards.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * Leaderboards and the player's scores.
 */
public interface MRGSLeaderBoards {

    interface MRGSLeaderboard {
        String getLeaderboardId();

        String getName();

        boolean isAscending();
    }

    interface MRGSLeaderboardListCallback {
        void onSuccess(List<MRGSLeaderboard> leaderboards);

        void onError(MRGSError error);
    }

    /**
     * Unlike the list callback, the show error carries the board id, even for showAll.
     */
    interface MRGSShowLeaderboardCallback {
        void onSuccess();

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSSubmitScoreCallback {
        /**
         * Success echoes the board id and the submitted score, so the caller can match it to the
         * submit it made.
         */
        void onSuccess(String leaderboardId, long score);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSGetScoreCallback {
        void onSuccess(MRGSScore score);

        void onError(String leaderboardId, MRGSError error);
    }

    interface MRGSGetScoreListCallback {
        void onSuccess(List<MRGSScore> scores);

        void onError(String leaderboardId, MRGSError error);
    }

    void getList(boolean forceReload, MRGSLeaderboardListCallback callback);

    void showAll(MRGSShowLeaderboardCallback callback);

    void show(MRGSLeaderboard leaderboard, MRGSShowLeaderboardCallback callback);

    void show(String leaderboardId, MRGSShowLeaderboardCallback callback);

    void submitScore(MRGSLeaderboard leaderboard, long score, MRGSSubmitScoreCallback callback);

    void submitScore(String leaderboardId, long score, MRGSSubmitScoreCallback callback);

    /**
     * timeSpan and collection are plain int codes passed through unchanged; their meaning is set
     * by the implementing class.
     */
    void getCurrentPlayerScore(MRGSLeaderboard leaderboard, int timeSpan, int collection, MRGSGetScoreCallback callback);

    void getCurrentPlayerScore(String leaderboardId, int timeSpan, int collection, MRGSGetScoreCallback callback);

    /**
     * The two list loads share one shape, adding maxResult and forceReload to the time span and
     * collection codes.
     */
    void getTopScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    void getTopScores(String leaderboardId, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(MRGSLeaderboard leaderboard, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    void getPlayerCenteredScores(String leaderboardId, int timeSpan, int collection, int maxResult, boolean forceReload, MRGSGetScoreListCallback callback);

    /**
     * Unlike the other score loads, getMoreScores has no timeSpan or collection argument and no
     * overload taking a leaderboard object.
     */
    void getMoreScores(String leaderboardId, int maxResult, int pageDirection, MRGSGetScoreListCallback callback);
}
