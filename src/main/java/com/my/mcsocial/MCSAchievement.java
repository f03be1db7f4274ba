/*
 * Snapshots one Google Play Games achievement into plain fields when constructed, so later reads
 * never touch the source object. Step counts are read only for incremental achievements.
 */
package com.my.mcsocial;

import com.google.android.gms.games.achievement.Achievement;

/**
 * Copy of a Google Play Games achievement, kept after the buffer it came from is gone.
 */
public class MCSAchievement {
    private final String mId;
    private final String mName;
    private final String mDescription;
    private final boolean mIncremental;
    private final int mState;
    private final int mCurrentSteps;
    private final int mTotalSteps;

    public MCSAchievement(Achievement achievement) {
        mId = achievement.getAchievementId();
        mName = achievement.getName();
        mDescription = achievement.getDescription();
        // Only TYPE_INCREMENTAL counts as incremental; every other type reports zero steps.
        mIncremental = achievement.getType() == Achievement.TYPE_INCREMENTAL;
        mState = achievement.getState();
        // A standard achievement keeps 0 current and 0 total steps, so progress should only be
        // computed after checking isIncremental.
        mCurrentSteps = mIncremental ? achievement.getCurrentSteps() : 0;
        mTotalSteps = mIncremental ? achievement.getTotalSteps() : 0;
    }

    public String achievementId() {
        return mId;
    }

    public String name() {
        return mName;
    }

    public String description() {
        return mDescription;
    }

    public boolean isIncremental() {
        return mIncremental;
    }

    public boolean isUnlocked() {
        // Only the unlocked state returns true; the revealed and hidden states both count as
        // locked.
        return mState == Achievement.STATE_UNLOCKED;
    }

    public int currentSteps() {
        return mCurrentSteps;
    }

    public int totalSteps() {
        return mTotalSteps;
    }
}
