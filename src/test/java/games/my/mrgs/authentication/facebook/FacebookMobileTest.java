/*
 * Drives Facebook login, current user, avatar, friends and game requests on the Android platform,
 * with the SDK started through AuthTestService.startAndroid. Every login and dialog goes the same
 * way: the SDK starts an activity for a result from the game activity, FacebookLoginStandIn
 * answers that intent as the chosen account, and the answer is delivered back to the game activity
 * so the SDK's result handling runs. All callbacks push successes and errors into one results
 * list, and next and ok take its oldest entry, so each call's result must be read before the next
 * call is made. The graph holds three accounts, and Alice (100) is a friend of both Bob (200) and
 * Carol (300).
 */
package games.my.mrgs.authentication.facebook;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Instrumentation;
import android.graphics.Bitmap;

import com.my.evolution2.nativelibrary.Evo2Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.authentication.AuthTestService;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import standin.FacebookGraphStandIn;
import standin.FacebookLoginStandIn;
import standin.FacebookTestRoute;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook on the Android platform, through the Graph and login screen stand-ins: the login
 * screen's result comes back through the game activity's results.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.authentication.google")
public class FacebookMobileTest {
    /**
     * Successes and errors share this list and tests tell them apart by type; it is safe to append
     * to while waitFor polls it from the test thread.
     */
    private final List<Object> results = new CopyOnWriteArrayList<>();
    /**
     * The same instance serves every call in a test; setUp ends with logout so no player from an
     * earlier test is still logged in.
     */
    private final MRGSFacebook facebook = MRGSFacebook.getInstance();
    /**
     * Answers the intents the game starts; which account it answers as is set with choose before
     * each login.
     */
    private FacebookLoginStandIn screen;
    /**
     * The activity the SDK starts its screens from; their results are delivered back through its
     * shadow.
     */
    private Activity game;

    @Before
    public void start() throws Exception {
        // Only the first call in the sandbox starts the server and the SDK; later calls register
        // the SDK's activity watcher on the new test Application.
        AuthTestService.startAndroid();
        FacebookGraphStandIn graph = FacebookTestRoute.graph();
        // Built over the same graph, so the accounts it can choose are the ones added below.
        screen = new FacebookLoginStandIn(graph);
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // Every account gets this 4x3 PNG as its picture; avatarIsThePlayersPicture checks the
        // decoded avatar keeps those dimensions.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        graph.addAccount("100", "Alice", picture.toByteArray());
        graph.addAccount("200", "Bob", picture.toByteArray());
        graph.addAccount("300", "Carol", picture.toByteArray());
        // With these two friendships, a request Alice sends without recipients reaches both 200
        // and 300.
        graph.makeFriends("100", "200");
        graph.makeFriends("100", "300");
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
        // setup() takes the activity through create, start and resume, so it is running when the
        // SDK opens a screen from it.
        game = Robolectric.buildActivity(Evo2Activity.class).setup().get();
        facebook.logout();
    }

    /**
     * Logs in as userId through the screen; a null userId makes the screen cancel, which
     * aCancelledLoginScreenIsACancel expects as AuthErrors.CANCELED.
     */
    private void login(String userId) throws Exception {
        // Clears leftovers so the next result read is this login's own.
        results.clear();
        facebook.login(game, new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // The choice must be made before answerScreen, because the screen's answer depends on it.
        screen.choose(userId);
        answerScreen();
    }

    /** The Facebook screen the game opened answers; its result comes back through the game activity. */
    private void answerScreen() throws Exception {
        // The SDK must already have started its screen from the game activity by now; the intent
        // is taken from the shadow's queue of started activities.
        ShadowActivity.IntentForResult started = shadowOf(game).getNextStartedActivityForResult();
        Instrumentation.ActivityResult answer = screen.answer(started.intent);
        // receiveResult matches the intent to its request code and calls the game activity's
        // onActivityResult, which is where the SDK picks up the login or dialog outcome.
        shadowOf(game).receiveResult(started.intent, answer.getResultCode(), answer.getResultData());
    }

    /**
     * Waits up to 20 s, failing with "timed out" if nothing arrives, and removes the oldest result
     * so it is not read twice.
     */
    private Object next() throws Exception {
        AuthTestService.waitFor(() -> !results.isEmpty());
        return results.remove(0);
    }

    /** The next result, which must be a success. */
    @SuppressWarnings("unchecked")
    private <T> T ok() throws Exception {
        Object result = next();
        if (result instanceof MRGSError) {
            // Turns a failed call into a test failure carrying the SDK's error text.
            throw new AssertionError(((MRGSError) result).getErrorText());
        }
        // The cast is unchecked, so a wrong T only fails where the caller uses the value.
        return (T) result;
    }

    private final MRGSAuthentication.UserCallback userCallback = new MRGSAuthentication.UserCallback() {
        @Override
        public void onSuccess(MRGSUser user) {
            results.add(user);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };

    private final MRGSSocial.GameRequestResultCallback sentCallback = new MRGSSocial.GameRequestResultCallback() {
        @Override
        public void onSuccess(List<String> recipients) {
            results.add(recipients);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };

    /**
     * send opens the request dialog, answerScreen lets the screen reply as the logged-in player,
     * and the recipients list comes from sentCallback.
     */
    private List<String> sendThroughDialog(Runnable send) throws Exception {
        send.run();
        answerScreen();
        return ok();
    }

    /**
     * Lists the game requests received by whoever is logged in at the time.
     */
    private MRGSList requests() throws Exception {
        facebook.getGameRequests(new MRGSSocial.GameRequestCallback() {
            @Override
            public void onSuccess(MRGSList requests) {
                results.add(requests);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        return ok();
    }

    @Test
    public void loginThroughTheGameActivityGivesThePlayer() throws Exception {
        login("100");
        MRGSCredentials credentials = ok();
        assertEquals("100", credentials.getUserId());
        assertEquals("Alice", credentials.getUser().getFullName());
        assertTrue(facebook.isLoggedIn());
        facebook.getCurrentUser(userCallback);
        // A second source, getCurrentUser, must agree with the credentials login gave.
        assertEquals("Alice", this.<MRGSUser>ok().getFullName());
    }

    @Test
    public void aCancelledLoginScreenIsACancel() throws Exception {
        login(null);
        assertEquals(AuthErrors.CANCELED, ((MRGSError) next()).getErrorCode());
    }

    @Test
    public void avatarIsThePlayersPicture() throws Exception {
        login("100");
        MRGSUser alice = this.<MRGSCredentials>ok().getUser();
        facebook.getUserAvatar(alice, new MRGSAvatarCallback() {
            @Override
            public void onSuccess(Bitmap avatar) {
                results.add(avatar);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // The 4x3 size shows the avatar is the picture stored for Alice in setUp.
        Bitmap avatar = ok();
        assertEquals(4, avatar.getWidth());
        assertEquals(3, avatar.getHeight());
    }

    @Test
    public void friendsAreThePlayersFriends() throws Exception {
        login("100");
        ok();
        facebook.getFriends(new MRGSSocial.FriendsCallback() {
            @Override
            public void onSuccess(List<MRGSUser> users) {
                results.add(users);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        List<MRGSUser> friends = ok();
        // Alice's friends are expected as Bob then Carol, in that order.
        assertEquals(Arrays.asList("Bob", "Carol"), friends.stream().map(MRGSUser::getFullName).collect(Collectors.toList()));
    }

    @Test
    public void gameRequestsAreSentListedAndDeleted() throws Exception {
        login("100");
        ok();
        // A request addressed to 200 alone goes only to Bob.
        assertEquals(Collections.singletonList("200"), sendThroughDialog(() ->
                facebook.sendGameRequest("Join", "Play with me", false, Collections.singletonList("200"), sentCallback)));
        // No recipients given, so the request goes to all of Alice's friends, 200 and 300.
        assertEquals(Arrays.asList("200", "300"), sendThroughDialog(() ->
                facebook.sendGameRequest("Join", "Help me", false, sentCallback)));

        // Logging out before login("200") makes the listing below Bob's received requests.
        facebook.logout();
        login("200");
        ok();
        MRGSList received = requests();
        // Bob received both requests; the first listed is the earlier one, "Play with me".
        assertEquals(2, received.size());
        MRGSMap first = (MRGSMap) received.get(0);
        assertEquals("Play with me", first.get("message"));
        facebook.deleteGameRequest((String) first.get("id"), new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                results.add("deleted");
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        assertEquals("deleted", next());
        // After deleting one of Bob's two requests, one is left.
        assertEquals(1, requests().size());
    }

    @Test
    public void aSecondPlayerAfterLogoutIsThatPlayer() throws Exception {
        login("100");
        assertEquals("Alice", this.<MRGSCredentials>ok().getUser().getFullName());
        // Without logout here the second login would not be expected to switch to Bob; the test
        // checks credentials and current user both name him.
        facebook.logout();
        login("200");
        MRGSCredentials bob = ok();
        assertEquals("200", bob.getUserId());
        assertEquals("Bob", bob.getUser().getFullName());
        facebook.getCurrentUser(userCallback);
        assertEquals("Bob", this.<MRGSUser>ok().getFullName());
    }
}
