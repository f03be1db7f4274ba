/*
 * Declares the achievement operations a network's game service offers and the callback types that
 * report them. Each of unlock, reveal, increment and setSteps comes in two overloads, one taking
 * an achievement object and one taking its id string. Every operation answers through a callback
 * rather than a return value.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;

import java.util.List;

/**
 * The player's achievements.
 */
public interface MRGSAchievements {

    interface MRGSAchievement {
        String getAchievementId();

        String getName();

        String getDescription();

        boolean isIncremental();

        int getState();

        int getCurrentSteps();

        int getTotalSteps();

        /**
         * Completion as a fraction from 0 to 1, or -1 when unknown.
         */
        double getCompletionPercent();

        String getSocialId();
    }

    interface MRGSAchievementListCallback {
        void onSuccess(List<MRGSAchievement> achievements);

        void onError(MRGSError error);
    }

    interface MRGSShowAchievementsCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    /**
     * Both outcomes carry the achievement id, so one callback instance can tell the results of
     * several calls apart.
     */
    interface MRGSAchievementCallback {
        void onSuccess(String achievementId);

        void onError(String achievementId, MRGSError error);
    }

    /**
     * The list and showAll calls have no id-based overload; forceReload is passed through to the
     * implementing class.
     */
    void getList(boolean forceReload, MRGSAchievementListCallback callback);

    void showAll(MRGSShowAchievementsCallback callback);

    /**
     * Each mutating call below reports success or failure through MRGSAchievementCallback, keyed
     * by the achievement id.
     */
    void unlock(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void unlock(String achievementId, MRGSAchievementCallback callback);

    void reveal(MRGSAchievement achievement, MRGSAchievementCallback callback);

    void reveal(String achievementId, MRGSAchievementCallback callback);

    void increment(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback);

    void increment(String achievementId, int steps, MRGSAchievementCallback callback);

    void setSteps(MRGSAchievement achievement, int steps, MRGSAchievementCallback callback);

    void setSteps(String achievementId, int steps, MRGSAchievementCallback callback);
}
