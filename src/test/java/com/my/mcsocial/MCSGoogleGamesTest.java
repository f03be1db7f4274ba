/*
 * Tests MCSocial's achievements and leaderboards against a local games service whose data setUp
 * defines. Calls made before sign-in, or after sign-out, must fail with MCSNotLoggedInException.
 * Calls made while signed in report ids, scores or lists. One Rec object implements all the
 * callback interfaces and adds a string per result to got. run pumps the main looper until
 * something arrives, then returns and clears got, so each assertion sees only the results of calls
 * made since the previous run.
 */
package com.my.mcsocial;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.google.android.gms.games.GamesActivityResultCodes;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MCSGoogleGamesTest {
    /**
     * Rec writes into this list and run drains it.
     */
    private final List<Object> got = new ArrayList<>();
    private final Rec rec = new Rec();
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    class Rec implements MCSGoogleGamesAchievements.AchievementListCallback, MCSGoogleGamesAchievements.ShowAchievementsCallback,
            MCSGoogleGamesAchievements.AchievementCallback, MCSGoogleGamesLeaderboards.ShowLeaderboardCallback,
            MCSGoogleGamesLeaderboards.SubmitScoreCallback, MCSGoogleGamesLeaderboards.GetScoreCallback,
            MCSGoogleGamesLeaderboards.GetScoreListCallback {
        /**
         * Each achievement is recorded as id:unlocked:steps. For example, "steps" incremented by 3
         * and then set to 7 reads steps:false:7.
         */
        public void onSuccess(List<MCSAchievement> list) { for (MCSAchievement a : list) got.add(a.achievementId() + ":" + a.isUnlocked() + ":" + a.currentSteps()); }
        public void onSuccess(String id) { got.add(id); }
        /**
         * A submitted score is recorded as id=score, for example score=50.
         */
        public void onSuccess(String id, long score) { got.add(id + "=" + score); }
        /**
         * Scores are recorded with a leading "=" and no id, so a single score and a list of scores
         * look the same in got.
         */
        public void onSuccess(MCSLeaderboardScore s) { got.add("=" + s.rawScore()); }
        public void onSuccess(MCSLeaderboardScoreList l) { for (MCSLeaderboardScore s : l.scores()) onSuccess(s); }
        /**
         * Errors are recorded by exception class name only.
         */
        public void onError(MCSocialException e) { got.add(e.getClass().getSimpleName()); }
        public void onError(String id, MCSocialException e) { got.add(e.getClass().getSimpleName()); }
    }

    @Before
    public void setUp() {
        // "win" is a hidden standard achievement. "steps" is a revealed incremental achievement
        // needing 10 steps. The leaderboard ranks larger scores higher.
        GamesStandIn.defineAchievement("win", "Win", "Win once", Achievement.TYPE_STANDARD, 0, Achievement.STATE_HIDDEN);
        GamesStandIn.defineAchievement("steps", "Steps", "Ten steps", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_REVEALED);
        GamesStandIn.defineLeaderboard("score", "Score", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        // The activity is registered as started, and the show calls below start their screens from
        // it.
        MCSLifecycle.onStart(activity);
    }

    @After
    public void tearDown() {
        // Resetting clears the defined data and the signed-in player so the next test starts from
        // none.
        GamesStandIn.reset();
    }

    /** Lets the client connect (on its own thread) and the results arrive. */
    private List<Object> run() {
        // Waits up to 200 rounds of 5 ms, about one second, and stops at the first result.
        for (int i = 0; i < 200 && got.isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // The final idle runs main-thread tasks still queued, so results posted together land in
        // the same batch.
        shadowOf(Looper.getMainLooper()).idle();
        // A copy is returned before clearing, so later runs cannot change the caller's list.
        List<Object> result = new ArrayList<>(got);
        got.clear();
        return result;
    }

    private ShadowActivity.IntentForResult shown() {
        shadowOf(Looper.getMainLooper()).idle();
        // Idles first so the screen launch posted to the main thread has happened, then pops the
        // intent started for a result.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    @Test
    public void achievements() {
        MCSGoogleGamesAchievements achievements = MCSocial.googleGamesAchievements();
        achievements.unlock("win", rec);
        // Before sign-in, an unlock must fail as not logged in.
        assertEquals(List.of("MCSNotLoggedInException"), run());

        GamesStandIn.signIn("p1", "One", null, null);
        achievements.reveal("win", rec);
        achievements.unlock("win", rec);
        achievements.increment("steps", 3, rec);
        achievements.setSteps("steps", 7, rec);
        // Four calls must produce four ids, in call order.
        assertEquals(List.of("win", "win", "steps", "steps"), run());
        achievements.getList(true, rec);
        // "win" is unlocked with no steps. "steps" is at 7 of 10 and still locked.
        assertEquals(List.of("win:true:0", "steps:false:7"), run());

        achievements.showAll(rec);
        // The achievements screen is started with request code 100101.
        assertEquals(100101, shown().requestCode);
        // The screen returns reconnect-required and the player is then signed out. The next
        // increment must fail as not logged in.
        MCSLifecycle.onActivityResult(activity, 100101, GamesActivityResultCodes.RESULT_RECONNECT_REQUIRED, null);
        GamesStandIn.signOut();
        achievements.increment("steps", 1, rec);
        assertEquals(List.of("MCSNotLoggedInException"), run());
    }

    @Test
    public void leaderboards() {
        MCSGoogleGamesLeaderboards boards = MCSocial.googleGamesLeaderboards();
        boards.submitScore("score", 5, rec);
        assertEquals(List.of("MCSNotLoggedInException"), run());

        // Three players each submit one score: p0 submits 50, p1 submits 70 and p2 submits 60. p2
        // stays signed in, so 60 is the current player's score.
        long[] scores = {50, 70, 60};
        for (int i = 0; i < scores.length; i++) {
            GamesStandIn.signIn("p" + i, "P" + i, null, null);
            boards.submitScore("score", scores[i], rec);
            assertEquals(List.of("score=" + scores[i]), run());
        }
        List<String> ids = new ArrayList<>();
        boards.getList(false, new MCSGoogleGamesLeaderboards.LeaderboardListCallback() {
            public void onSuccess(List<MCSLeaderboard> list) { for (MCSLeaderboard l : list) ids.add(l.leaderboardId()); }
            public void onError(MCSocialException error) { ids.add(error.getMessage()); }
        });
        run();
        // Only the one board defined in setUp is listed.
        assertEquals(List.of("score"), ids);

        int span = MCSGoogleGamesLeaderboards.TIME_SPAN_ALL_TIME, all = MCSGoogleGamesLeaderboards.COLLECTION_PUBLIC;
        boards.getCurrentPlayerScore("score", span, all, rec);
        assertEquals(List.of("=60"), run());
        MCSLeaderboardScoreList[] top = new MCSLeaderboardScoreList[1];
        boards.getTopScores("score", span, all, 2, false, new MCSGoogleGamesLeaderboards.GetScoreListCallback() {
            public void onSuccess(MCSLeaderboardScoreList list) { top[0] = list; rec.onSuccess(list); }
            public void onError(String id, MCSocialException error) { rec.onError(error); }
        });
        // The top two in larger-is-better order are 70, then 60. The list is kept in top so the
        // next page can be requested from it.
        assertEquals(List.of("=70", "=60"), run());
        boards.getMoreScores(top[0], 2, MCSGoogleGamesLeaderboards.PAGE_DIRECTION_NEXT, rec);
        // The next page of up to two after 70 and 60 holds only the remaining 50.
        assertEquals(List.of("=50"), run());

        boards.showAll(rec);
        // Showing all leaderboards uses request code 2, and showing one board uses 3.
        assertEquals(2, shown().requestCode);
        boards.show("score", rec);
        assertEquals(3, shown().requestCode);
    }
}
