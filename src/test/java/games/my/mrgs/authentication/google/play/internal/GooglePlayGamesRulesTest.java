/*
 * Checks two sign-in rules under Robolectric: how the Google Play Games, MyGames and Facebook
 * params lookups choose between params set in code and JSON config entries, and how
 * MRGSGooglePlayGames answers after TestServer.start. The first test queries all three lookups
 * with an empty code map, then again after code params are added. The second test fires login and
 * getAccessToken, drains the main looper, and then reads the instance's state.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Application;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.FacebookUtils;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * The rules sign-in rests on: where module params come from, and what a game gets when
 * Google Play Games has none.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GooglePlayGamesRulesTest {

    @Test
    public void codeParamsWinAndConfigParamsCountOnlyWhenEnabled() throws Exception {
        // The code map is keyed by params class, and the config map is keyed by the module names
        // the lookups read ("GoogleGames", "MyGames", "Facebook").
        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> code = new HashMap<>();
        Map<String, JSONObject> config = new HashMap<>();
        config.put("GoogleGames", new JSONObject("{\"enable\":true,\"clientId\":\"from-config\"}"));
        // This MyGames entry has enable false, so its clientId "mg" is ignored and the lookup
        // below returns null.
        config.put("MyGames", new JSONObject("{\"enable\":false,\"clientId\":\"mg\"}"));
        config.put("Facebook", new JSONObject("{\"enable\":true,\"appId\":\"42\"}"));

        // With the code map empty, each lookup falls back to the config: Google yields
        // "from-config", MyGames yields null because it is disabled, and Facebook yields "42".
        assertEquals("from-config", GooglePlayUtils.findGoogleParams(code, config).getClientId());
        assertNull(AuthUtils.findMyGamesParams(code, config));
        assertEquals("42", FacebookUtils.findFacebookParams(code, config).getAppId());

        // Once code params exist, they win over config. assertSame shows the Google lookup returns
        // the very object put in, and MyGames now answers "mg-code" even though its config entry
        // is disabled.
        MRGSGooglePlayGamesParams google = MRGSGooglePlayGamesParams.init("from-code");
        code.put(MRGSGooglePlayGamesParams.class, google);
        code.put(MRGSMyGamesAuthParams.class, MRGSMyGamesAuthParams.init("mg-code"));
        code.put(MRGSFacebookAuthParams.class, MRGSFacebookAuthParams.init("7"));
        assertSame(google, GooglePlayUtils.findGoogleParams(code, config));
        assertEquals("mg-code", AuthUtils.findMyGamesParams(code, config).getClientId());
        assertEquals("7", FacebookUtils.findFacebookParams(code, config).getAppId());
        // With neither source holding an entry, the lookup returns null instead of throwing.
        assertNull(GooglePlayUtils.findGoogleParams(new HashMap<>(), Collections.emptyMap()));
    }

    @Test
    public void withoutParamsTheFakeDropsCallsAndHasNoGames() throws Exception {
        TestServer.start();
        MRGSGooglePlayGames games = MRGSGooglePlayGames.getInstance();
        List<Object> results = new ArrayList<>();
        games.login(new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        // The token callback records only its error, so one list covers both calls and staying
        // empty proves neither call answered.
        games.getAccessToken((token, error) -> results.add(error));
        // Runs everything queued on the main looper, so a callback posted there would already be
        // in the list; without this step an empty list would prove nothing.
        ShadowLooper.idleMainLooper();

        assertTrue(results.isEmpty());
        assertFalse(games.isLoggedIn());
        // getSocialId still returns the SOCIAL_ID constant, while achievements and leaderboards
        // are null.
        assertEquals(MRGSGooglePlayGames.SOCIAL_ID, games.getSocialId());
        assertNull(games.getAchievements());
        assertNull(games.getLeaderBoards());
    }
}
