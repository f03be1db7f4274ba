// Stands in for the Google Play Games achievement (not served): the members the project calls.
package com.google.android.gms.games.achievement;

public interface Achievement {
    int TYPE_STANDARD = 0;
    int TYPE_INCREMENTAL = 1;

    int STATE_UNLOCKED = 0;
    int STATE_REVEALED = 1;
    int STATE_HIDDEN = 2;

    String getAchievementId();

    String getName();

    String getDescription();

    int getType();

    int getState();

    int getCurrentSteps();

    int getTotalSteps();

    /** A copy that outlives the buffer it came from. */
    Achievement freeze();
}
