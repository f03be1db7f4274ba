/*
 * Adapts a Play Games achievement to the MRGS achievement interface, reading each field from the
 * wrapped object on every call. Step counts are passed through only for incremental achievements
 * and read as zero for the others. Completion is derived from either the steps or the unlock
 * state.
 */
package games.my.mrgs.authentication.google.play.internal;

import com.google.android.gms.games.achievement.Achievement;

import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;

final class GoogleGamesAchievement implements MRGSAchievements.MRGSAchievement {
    private final Achievement achievement;

    GoogleGamesAchievement(Achievement achievement) {
        this.achievement = achievement;
    }

    @Override
    public String getAchievementId() {
        return achievement.getAchievementId();
    }

    @Override
    public String getName() {
        return achievement.getName();
    }

    @Override
    public String getDescription() {
        return achievement.getDescription();
    }

    @Override
    public boolean isIncremental() {
        return achievement.getType() == Achievement.TYPE_INCREMENTAL;
    }

    @Override
    public int getState() {
        return achievement.getState();
    }

    @Override
    public int getCurrentSteps() {
        return isIncremental() ? achievement.getCurrentSteps() : 0;
    }

    @Override
    public int getTotalSteps() {
        return isIncremental() ? achievement.getTotalSteps() : 0;
    }

    /**
     * Returns a fraction, not a percentage. A non-incremental achievement gives 1 when unlocked
     * and 0 otherwise. An incremental one gives current over total, so 3 of 4 steps yields 0.75,
     * and it gives -1 when total steps is zero so the division is never reached.
     */
    @Override
    public double getCompletionPercent() {
        if (!isIncremental()) {
            return getState() == Achievement.STATE_UNLOCKED ? 1 : 0;
        }

        if (getTotalSteps() == 0) {
            return -1;
        }

        return getCurrentSteps() / (double) getTotalSteps();
    }

    @Override
    public String getSocialId() {
        return MRGSGooglePlayGames.SOCIAL_ID;
    }
}
