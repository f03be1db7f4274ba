/*
 * Exercises Google Play Games login, access token, current user, avatar, achievements and
 * leaderboards, with the SDK started once through AuthTestService.startAndroid and GamesStandIn
 * reset before each test. Each test gets a fresh activity, which the show calls start their
 * intents from. Every callback appends to one results list and the tests wait on its size, so each
 * step waits for its count before the next starts. Where several calls are started together only
 * which results arrived is checked, not their order.
 */
package games.my.mrgs.authentication.google.play;

import android.app.Application;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.common.images.ImageLoaderStandIn;
import com.google.android.gms.games.GamesStandIn;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.leaderboard.Leaderboard;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSSocial;
import games.my.mrgs.authentication.AuthTestService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSScore;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;


import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Google Play Games sign-in, started with its params as a game does. The SDK runs in a sandbox of
 * its own (instrumentedPackages) so that it starts with these module params.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.authentication.google")
public class MRGSGooglePlayGamesTest {
    /**
     * A new test instance gets a new list, so positions count from the start of each test.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        AuthTestService.startAndroid();
        // Reset after startAndroid so no player, achievement or leaderboard from an earlier test
        // carries into this one.
        GamesStandIn.reset();
        // Tests that open Google screens read the started intents from this activity's shadow.
        activity = AuthTestService.activity();
    }

    private MRGSLoginCallback loginCallback() {
        return new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        };
    }

    @Test
    public void loginNeedsASignedInPlayerThenGivesCredentialsTokenUserAndAvatar() throws Exception {
        MRGSGooglePlayGames games = MRGSGooglePlayGames.getInstance();
        games.login(loginCallback());
        AuthTestService.waitFor(() -> results.size() == 1);
        // With no player signed in and no activity given, login fails with NOT_LOGGED_IN and
        // leaves the module logged out.
        assertEquals(AuthErrors.NOT_LOGGED_IN, ((MRGSError) results.get(0)).getErrorCode());
        assertFalse(games.isLoggedIn());

        // Ties the player's icon URI to a 4x3 bitmap for this activity, so the avatar load at the
        // end returns that bitmap.
        ImageLoaderStandIn.hold(activity, Uri.parse("content://games/icon/player-1"), Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888));
        // The same URI becomes the player's icon and is later expected as the user's avatar URL.
        GamesStandIn.signIn("player-1", "Alice", Uri.parse("content://games/icon/player-1"), null);
        games.login(activity, loginCallback());
        AuthTestService.waitFor(() -> results.size() == 2);
        MRGSCredentials credentials = (MRGSCredentials) results.get(1);
        assertEquals("player-1", credentials.getUserId());
        assertEquals("Alice", credentials.getUser().getFullName());
        assertEquals("content://games/icon/player-1", credentials.getUser().getAvatarUrl());
        assertEquals(MRGSGooglePlayGames.SOCIAL_ID, credentials.getAccessToken().getSocialId());
        assertFalse(credentials.getAccessToken().getAccessToken().isEmpty());
        // A successful login records the social network under the MRGSSocialNetwork user default.
        assertEquals(MRGSGooglePlayGames.SOCIAL_ID, MRGS.getUserDefaults("MRGSSocialNetwork", ""));
        assertTrue(games.isLoggedIn());

        // the same player logging in again is no change of user
        MRGSSocial.onLogin("facebook");
        // onLogin("facebook") has just overwritten the stored network; if logging in again as the
        // same player stored SOCIAL_ID again, the check below would see it instead of "facebook".
        games.login(activity, loginCallback());
        AuthTestService.waitFor(() -> results.size() == 3);
        assertEquals("facebook", MRGS.getUserDefaults("MRGSSocialNetwork", ""));

        // The token callback adds the token even when there is an error, so a failure shows up as
        // no MRGSAccessToken among the results.
        games.getAccessToken((token, error) -> results.add(token));
        games.getCurrentUser(new MRGSAuthentication.UserCallback() {
            @Override
            public void onSuccess(MRGSUser user) {
                results.add(user);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        games.getUserAvatar(credentials.getUser(), new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                results.add(avatar);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // Three calls run at once; waiting for six results in total covers all of them, and the
        // checks below look for each kind without relying on order.
        AuthTestService.waitFor(() -> results.size() == 6);
        assertTrue(results.stream().anyMatch(r -> r instanceof MRGSAccessToken));
        assertTrue(results.stream().anyMatch(r -> r instanceof MRGSUser && ((MRGSUser) r).getUserId().equals("player-1")));
        assertTrue(results.stream().anyMatch(r -> r instanceof Bitmap && ((Bitmap) r).getWidth() == 4 && ((Bitmap) r).getHeight() == 3));
    }

    private MRGSAchievements.MRGSAchievementCallback achievementCallback() {
        return new MRGSAchievements.MRGSAchievementCallback() {
            @Override
            public void onSuccess(String achievementId) {
                results.add(achievementId);
            }

            @Override
            public void onError(String achievementId, MRGSError error) {
                results.add(error);
            }
        };
    }

    @Test
    public void achievementsChangeAsTheCallsSay() throws Exception {
        // "first" is a revealed standard achievement, "steps" a hidden incremental one with 10
        // steps in all, and "secret" a hidden standard one.
        GamesStandIn.defineAchievement("first", "First", "Play once", Achievement.TYPE_STANDARD, 0, Achievement.STATE_REVEALED);
        GamesStandIn.defineAchievement("steps", "Steps", "Walk", Achievement.TYPE_INCREMENTAL, 10, Achievement.STATE_HIDDEN);
        GamesStandIn.defineAchievement("secret", "Secret", "", Achievement.TYPE_STANDARD, 0, Achievement.STATE_HIDDEN);
        // A player must be signed in for the achievement calls below.
        GamesStandIn.signIn("player-1", "Alice", null, null);
        MRGSAchievements achievements = MRGSGooglePlayGames.getInstance().getAchievements();

        achievements.unlock("first", achievementCallback());
        achievements.increment("steps", 3, achievementCallback());
        achievements.reveal("secret", achievementCallback());
        achievements.setSteps("steps", 5, achievementCallback());
        achievements.setSteps("first", 5, achievementCallback());
        // The five results come in no asserted order; the test only needs the three ids and at
        // least one error among them.
        AuthTestService.waitFor(() -> results.size() == 5);
        assertTrue(results.containsAll(java.util.Arrays.asList("first", "steps", "secret")));
        assertTrue(results.stream().anyMatch(r -> r instanceof MRGSError));

        achievements.getList(true, new MRGSAchievements.MRGSAchievementListCallback() {
            @Override
            public void onSuccess(List<MRGSAchievements.MRGSAchievement> list) {
                results.add(list);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        AuthTestService.waitFor(() -> results.size() == 6);
        @SuppressWarnings("unchecked")
        List<MRGSAchievements.MRGSAchievement> list = (List<MRGSAchievements.MRGSAchievement>) results.get(5);
        // The list keeps the order the achievements were defined; "first" was unlocked, so it is
        // fully complete.
        assertEquals(1.0, list.get(0).getCompletionPercent(), 0);
        assertEquals(5, list.get(1).getCurrentSteps());
        // increment by 3 and then setSteps to 5 leave 5 steps, not 8, so setSteps sets the count:
        // 5 of 10 steps gives 0.5.
        assertEquals(0.5, list.get(1).getCompletionPercent(), 1e-9);
        // reveal turned the hidden "secret" into a revealed one.
        assertEquals(Achievement.STATE_REVEALED, list.get(2).getState());

        achievements.showAll(new MRGSAchievements.MRGSShowAchievementsCallback() {
            @Override
            public void onSuccess() {
                results.add("shown");
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        AuthTestService.waitFor(() -> results.size() == 7);
        assertEquals("shown", results.get(6));
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // showAll opens the achievements screen from the activity with request code 9003.
        assertEquals("com.google.android.gms.games.SHOW_ACHIEVEMENTS", started.intent.getAction());
        assertEquals(9003, started.requestCode);
    }

    private MRGSLeaderBoards.MRGSGetScoreListCallback scoresCallback() {
        return new MRGSLeaderBoards.MRGSGetScoreListCallback() {
            @Override
            public void onSuccess(List<MRGSScore> scores) {
                // Writes a page as "id:score" pairs joined by spaces, so a whole page compares as
                // one string.
                StringBuilder text = new StringBuilder();
                for (MRGSScore score : scores) text.append(score.getPlayer().getUserId()).append(':').append(score.getRawScore()).append(' ');
                results.add(text.toString().trim());
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                results.add(error);
            }
        };
    }

    private MRGSLeaderBoards.MRGSShowLeaderboardCallback showCallback() {
        return new MRGSLeaderBoards.MRGSShowLeaderboardCallback() {
            @Override
            public void onSuccess() {
                results.add("shown");
            }

            @Override
            public void onError(String leaderboardId, MRGSError error) {
                results.add(error);
            }
        };
    }

    @Test
    public void leaderboardScoresComeWithTheirHoldersAndPage() throws Exception {
        // Larger scores rank higher, so the leaderboard is not ascending.
        GamesStandIn.defineLeaderboard("top", "Top", Leaderboard.SCORE_ORDER_LARGER_IS_BETTER);
        MRGSLeaderBoards leaderBoards = MRGSGooglePlayGames.getInstance().getLeaderBoards();
        // player-1 is signed in last and so stays the current player for the queries after the
        // loop.
        String[][] players = {{"p2", "300"}, {"p3", "100"}, {"p4", "50"}, {"player-1", "200"}};
        for (String[] player : players) {
            // Each score is submitted by its own player, signed in just before.
            GamesStandIn.signIn(player[0], player[0], null, null);
            int before = results.size();
            leaderBoards.submitScore("top", Long.parseLong(player[1]), new MRGSLeaderBoards.MRGSSubmitScoreCallback() {
                @Override
                public void onSuccess(String leaderboardId, long score) {
                    results.add(score);
                }

                @Override
                public void onError(String leaderboardId, MRGSError error) {
                    results.add(error);
                }
            });
            AuthTestService.waitFor(() -> results.size() == before + 1);
            // Runs whatever the submit left on the main looper before the next player signs in.
            ShadowLooper.idleMainLooper();
        }
        // Drops the four submit results so the sizes waited for below count from zero.
        results.clear();

        leaderBoards.getList(false, new MRGSLeaderBoards.MRGSLeaderboardListCallback() {
            @Override
            public void onSuccess(List<MRGSLeaderBoards.MRGSLeaderboard> list) {
                results.add(list.get(0).getLeaderboardId() + "/" + list.get(0).getName() + "/" + list.get(0).isAscending());
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        AuthTestService.waitFor(() -> results.size() == 1);
        // The current player is player-1, whose score of 200 is expected as "200:player-1".
        leaderBoards.getCurrentPlayerScore("top", LeaderboardVariant.TIME_SPAN_ALL_TIME, LeaderboardVariant.COLLECTION_PUBLIC,
                new MRGSLeaderBoards.MRGSGetScoreCallback() {
                    @Override
                    public void onSuccess(MRGSScore score) {
                        results.add(score.getDisplayScore() + ":" + score.getPlayer().getUserId());
                    }

                    @Override
                    public void onError(String leaderboardId, MRGSError error) {
                        results.add(error);
                    }
                });
        AuthTestService.waitFor(() -> results.size() == 2);
        // The top two in score order are p2 with 300 and player-1 with 200.
        leaderBoards.getTopScores("top", LeaderboardVariant.TIME_SPAN_DAILY, LeaderboardVariant.COLLECTION_PUBLIC, 2, true, scoresCallback());
        AuthTestService.waitFor(() -> results.size() == 3);
        // This asks for the following page, p3 with 100 and p4 with 50.
        leaderBoards.getMoreScores("top", 2, 0, scoresCallback());
        AuthTestService.waitFor(() -> results.size() == 4);
        assertEquals(java.util.Arrays.asList("top/Top/false", "200:player-1", "p2:300 player-1:200", "p3:100 p4:50"), results);

        leaderBoards.showAll(showCallback());
        AuthTestService.waitFor(() -> results.size() == 5);
        // showAll opens the leaderboards screen with request code 2, unlike the 9003 the
        // achievements screen uses.
        assertEquals(2, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        leaderBoards.show("top", showCallback());
        AuthTestService.waitFor(() -> results.size() == 6);
        // show passes the leaderboard id to the screen as an intent extra.
        assertEquals("top", shadowOf(activity).getNextStartedActivityForResult().intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
        // An id that was never defined fails through the callback rather than opening a screen.
        leaderBoards.show("missing", showCallback());
        AuthTestService.waitFor(() -> results.size() == 7);
        assertTrue(results.get(6) instanceof MRGSError);
    }
}
