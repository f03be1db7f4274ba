/*
 * Drives MRGSDidomi through a full consent round: setup, the notice declined, then preference
 * screens accepted one by one. The consent getters are checked after each step, and the events
 * heard by both listeners are counted. On a plain Activity the screens come through a proxy
 * activity, built by start, while a FragmentActivity shows them directly. click and
 * checkAllAndSave work on the latest AlertDialog, idling the main looper so dialogs and their
 * results are delivered. The last block removes both listeners and checks that a further save adds
 * no event.
 */
package games.my.mrgs.didomi;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;

import androidx.fragment.app.FragmentActivity;

import games.my.mrgs.didomi.internal.ui.ProxyNoticeActivity;
import games.my.mrgs.didomi.internal.ui.ProxyPreferenceActivity;

import io.didomi.sdk.Didomi;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSDidomiTest {

    @Test
    public void noticeAndPreferencesRecordTheUsersChoice() throws Exception {
        TestServer.start();
        MRGSDidomi didomi = MRGSDidomi.getInstance();
        List<String> events = new CopyOnWriteArrayList<>();
        DidomiEventListener listener = new DidomiEventListener() {
            @Override
            public void consentChanged() {
                events.add("consentChanged");
            }
        };
        didomi.addEventListener(listener);
        didomi.setOnDidomiListener(new MRGSDidomiListener() {
            @Override
            public void onReady() {
                events.add("ready");
            }

            @Override
            public void onError(String message) {
                events.add("error");
            }
        });
        // Before setup there is no status and no consent is required.
        assertNull(didomi.getUserStatus());
        assertFalse(didomi.isConsentRequired());

        didomi.setup(RuntimeEnvironment.getApplication(), "api-key");
        // onReady has run by the time setup returns, so it is the first event.
        assertEquals("ready", events.get(0));
        assertTrue(didomi.isConsentRequired());
        assertTrue(didomi.shouldUserStatusBeCollected());
        assertFalse(didomi.hasAcceptedAgreement());
        assertFalse(didomi.hasAcceptedAdvertising());
        assertTrue(didomi.getUserStatus().getPurposes().getEnabled().isEmpty());
        Didomi.userCountry = "US"; // outside the EU no consent is asked for
        assertTrue(didomi.hasAcceptedAgreement());
        // Back to DE, so the rest of the test runs where consent is asked for.
        Didomi.userCountry = "DE";
        FragmentActivity fragmentActivity = Robolectric.buildActivity(FragmentActivity.class).setup().get();

        // a plain Activity gets the notice through the proxy; the user disagrees
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // On a plain Activity the notice opens through ProxyNoticeActivity, which start checks and
        // builds.
        didomi.showNotice(activity);
        ProxyNoticeActivity notice = start(activity, ProxyNoticeActivity.class);
        click(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(notice.isFinishing());
        // Declining ends the need to collect status, with nothing accepted.
        assertFalse(didomi.shouldUserStatusBeCollected());
        assertFalse(didomi.hasAcceptedAdvertising());
        assertFalse(didomi.hasAcceptedAgreement());

        // preferences: purposes and sensitive information on the FragmentActivity, vendors through the proxy
        didomi.showPreferences(fragmentActivity, MRGSDidomi.Views.PURPOSES);
        checkAllAndSave();
        assertTrue(didomi.hasAcceptedAdvertising());
        assertTrue(didomi.hasAcceptedPersonalizedAdvertising());
        // The purposes screen alone enables advertising but not the agreement, which turns true
        // only after the later screens are saved.
        assertFalse(didomi.hasAcceptedAgreement());
        didomi.showPreferences(fragmentActivity, MRGSDidomi.Views.SENSITIVE_PERSONAL_INFORMATION);
        checkAllAndSave();
        didomi.showPreferences(activity, MRGSDidomi.Views.VENDORS);
        ProxyPreferenceActivity preferences = start(activity, ProxyPreferenceActivity.class);
        checkAllAndSave();
        assertTrue(preferences.isFinishing());
        assertTrue(didomi.hasAcceptedAgreement());
        // 4 consent changes: the declined notice plus three saved preference screens.
        assertEquals(4, events.stream().filter("consentChanged"::equals).count());

        // removed listeners hear nothing more
        didomi.removeEventListener(listener);
        didomi.setOnDidomiListener(null);
        didomi.showPreferences(fragmentActivity, MRGSDidomi.Views.PURPOSES);
        checkAllAndSave();
        // 5 events: ready plus the 4 consent changes, so this last save reaches neither removed
        // listener.
        assertEquals(5, events.size());
    }

    private static <T extends Activity> T start(Activity from, Class<T> type) {
        // Lets the show call post the activity start before its intent is read.
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles again so the started proxy shows its dialog.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void click(int button) {
        // Idles first so the dialog is showing, then again after the click so its results are
        // delivered.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void checkAllAndSave() {
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < dialog.getListView().getCount(); i++) {
            // Only unchecked items are clicked, since a click would toggle a checked one off.
            if (!dialog.getListView().isItemChecked(i)) {
                shadowOf(dialog).clickOnItem(i);
            }
        }
        click(DialogInterface.BUTTON_POSITIVE);
    }
}
