/*
 * Checks the auto-login at start: a player already signed in to GamesStandIn before the SDK starts
 * is taken up with no login call, and the account id and name are saved under the
 * MRGSSocialUserInfo user default.
 */
package games.my.mrgs.authentication.google.play;

import android.app.Application;

import com.google.android.gms.games.GamesStandIn;

import games.my.mrgs.MRGS;
import games.my.mrgs.authentication.AuthTestService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertTrue;

/** A player already signed in to Play Games when the SDK starts is taken up by the auto-login. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.authentication.google")
public class GooglePlayGamesStartTest {

    @Test
    public void autoLoginAtStartStoresTheAccountInfo() throws Exception {
        // Must come before startAndroid; in this class's own sandbox that call really starts the
        // SDK.
        GamesStandIn.signIn("player-1", "Alice", null, null);
        AuthTestService.startAndroid();
        AuthTestService.activity();
        // Moves the main looper 350 ms on, so work the SDK posted with a delay at start gets to
        // run.
        ShadowLooper.idleMainLooper(350, TimeUnit.MILLISECONDS);
        AuthTestService.waitFor(() -> MRGS.getUserDefaults("MRGSSocialUserInfo", "").contains("player-1"));
        // One more idle after the id appears, so the stored info is complete before the name is
        // checked.
        ShadowLooper.idleMainLooper();
        assertTrue(MRGS.getUserDefaults("MRGSSocialUserInfo", "").contains("\"name\":\"Alice\""));
    }
}
