/*
 * Static entry point: init builds one MCSGoogleQueue and hands it to both the achievements and the
 * leaderboards objects, so they share one Games connection.
 */
package com.my.mcsocial;

import android.content.Context;

/**
 * Entry point: init creates the Google Games queue and the achievements and leaderboards it serves.
 */
public class MCSocial {
    private static MCSGoogleQueue sGoogleQueue;
    private static MCSGoogleGamesAchievements sAchievements;
    private static MCSGoogleGamesLeaderboards sLeaderboards;

    public static void init(Context context) {
        // Using the application context keeps the queue from holding on to an activity.
        sGoogleQueue = new MCSGoogleQueue(context.getApplicationContext());
        sAchievements = new MCSGoogleGamesAchievements(sGoogleQueue);
        sLeaderboards = new MCSGoogleGamesLeaderboards(sGoogleQueue);
    }

    /**
     * Returns null until init has run.
     */
    public static MCSGoogleGamesAchievements googleGamesAchievements() {
        return sAchievements;
    }

    public static MCSGoogleGamesLeaderboards googleGamesLeaderboards() {
        return sLeaderboards;
    }
}
