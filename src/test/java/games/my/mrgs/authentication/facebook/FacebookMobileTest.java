package games.my.mrgs.authentication.facebook;

import android.app.Application;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGService;
import games.my.mrgs.authentication.AuthTestService;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.internal.MRGServiceImpl;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * Facebook on the Android platform: login opens the Facebook login screen and its result comes
 * back through the SDK's activity results. Same sandbox and params as the Google Play Games tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, instrumentedPackages = "games.my.mrgs.authentication.google")
public class FacebookMobileTest {

    @Test
    public void loginOpensTheLoginScreenAndACancelEndsIt() throws Exception {
        AuthTestService.startAndroid();
        Activity activity = AuthTestService.activity();
        List<Object> results = new CopyOnWriteArrayList<>();
        MRGSFacebook facebook = MRGSFacebook.getInstance();
        assertFalse(facebook.isLoggedIn());

        facebook.login(activity, new MRGSLoginCallback() {
            @Override
            public void onSuccess(MRGSCredentials credentials) {
                results.add(credentials);
            }

            @Override
            public void onError(MRGSError error) {
                results.add(error);
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.facebook.FacebookActivity", started.intent.getComponent().getClassName());

        ((MRGServiceImpl) MRGService.getInstance()).onActivityResultInternal(activity, started.requestCode, Activity.RESULT_CANCELED, null);
        AuthTestService.waitFor(() -> results.size() == 1);
        assertEquals(AuthErrors.CANCELED, ((MRGSError) results.get(0)).getErrorCode());
    }
}
