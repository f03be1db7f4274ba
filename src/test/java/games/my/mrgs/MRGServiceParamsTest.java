/*
 * Checks that MRGServiceParams keeps four boolean settings through a toJson/from round trip. It
 * also checks that an object holding only app id, secret and platform comes back with automatic
 * payment tracking and notification-tray clearing turned on.
 */
package games.my.mrgs;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MRGServiceParamsTest {
    @Test
    public void jsonRoundTripKeepsTheFlagsAndMissingKeysKeepTheDefaults() throws Exception {
        MRGServiceParams params = MRGServiceParams.init("777", "secret", MRGSPlatform.ANDROID);
        params.setDeferredPushStart(true);
        params.setClearNotificationTrayEnabled(false);
        params.setUserAnonymizationEnabled(true);
        params.setAutomaticPaymentTracking(false);
        MRGServiceParams copy = MRGServiceParams.from(params.toJson());
        assertTrue(copy.isDeferredPushStart());
        assertFalse(copy.isClearNotificationTrayEnabled());
        assertTrue(copy.isUserAnonymizationEnabled());
        assertFalse(copy.isAutomaticPaymentTracking());

        // Keys are unquoted and strings single-quoted, which the lenient org.json parser accepts.
        MRGServiceParams bare = MRGServiceParams.from(new JSONObject("{app_id: '777', app_secret: 's', platform: 'android'}"));
        assertTrue(bare.isAutomaticPaymentTracking());
        assertTrue(bare.isClearNotificationTrayEnabled());
    }
}
