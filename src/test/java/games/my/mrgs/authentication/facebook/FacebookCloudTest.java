package games.my.mrgs.authentication.facebook;

import android.app.Application;


import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.FacebookSdk;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.authentication.AuthTestService;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.internal.AuthErrors;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Facebook on the FACEBOOK_CLOUD platform. Here no cloud daemon and no Graph API answer, so each
 * job reports what the Facebook packages answer. The SDK runs in a sandbox of its own so that it
 * starts on this platform.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.authentication.facebook")
public class FacebookCloudTest {
    private final List<Object> results = new CopyOnWriteArrayList<>();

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

    private final MRGSSocial.FriendsCallback friendsCallback = new MRGSSocial.FriendsCallback() {
        @Override
        public void onSuccess(List<MRGSUser> users) {
            results.add(users);
        }

        @Override
        public void onError(MRGSError error) {
            results.add(error);
        }
    };

    private void askEverything(MRGSFacebook facebook) {
        facebook.getAccessToken((token, error) -> results.add(token != null ? token : error));
        facebook.getCurrentUser(userCallback);
        facebook.getUserWithId("42", userCallback);
        facebook.getFriends(friendsCallback);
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
        facebook.deleteGameRequest("request-1", new MRGSSocial.GameRequestDeleteCallback() {
            @Override
            public void onSuccess() {
                results.add("deleted");
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
    }

    private static int code(Object result) {
        return result instanceof MRGSError ? ((MRGSError) result).getErrorCode() : -1;
    }

    @Test
    public void cloudJobsAnswerWhatTheFacebookPackagesAnswer() throws Exception {
        AuthTestService.start(MRGSPlatform.FACEBOOK_CLOUD, MRGSFacebookAuthParams.init("1234567"));
        AuthTestService.activity();
        MRGSFacebook facebook = MRGSFacebook.getInstance();

        // Login waits 60 + 120 + 180 s for a cloud daemon, which never answers here; the jobs
        // after it are asked with and without the token it would leave.
        assertFalse(facebook.isLoggedIn());
        askEverything(facebook);
        AuthTestService.waitFor(() -> results.size() == 6);
        for (Object result : results) {
            assertEquals(AuthErrors.NOT_LOGGED_IN, code(result));
        }

        // With a token from the cloud, the token is handed on and the Graph API is asked.
        results.clear();
        AccessToken.setCurrentAccessToken(new AccessToken("cloud-token", FacebookSdk.getApplicationId(), "u1",
                Arrays.asList("public_profile", "user_friends"), null, null, AccessTokenSource.FACEBOOK_APPLICATION_WEB,
                new Date(System.currentTimeMillis() + 3_600_000), null, null, "gaming"));
        assertTrue(facebook.isLoggedIn());
        askEverything(facebook);
        AuthTestService.waitFor(() -> results.size() == 6);
        MRGSAccessToken token = (MRGSAccessToken) results.stream().filter(r -> r instanceof MRGSAccessToken).findFirst().get();
        assertEquals("cloud-token", token.getAccessToken());
        assertEquals(Arrays.asList("public_profile", "user_friends"), token.getGrantedScopes());
        assertEquals(5, results.stream().filter(r -> code(r) == AuthErrors.API_ERROR).count());
    }
}
