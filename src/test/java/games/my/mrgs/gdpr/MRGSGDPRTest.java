/*
 * Exercises the GDPR agreement module against the local server and its compliance endpoint. It
 * covers whether the agreement must be shown and why, showing it in a dialog that holds a WebView,
 * and accepting or cancelling through the page's result URL. It also covers the stored-agreement,
 * CCPA and reset queries. Before each test the server's project holds agreement version 3 of
 * publisher "Studio B", and the player's country is Germany. A test fakes an earlier acceptance by
 * writing version and publisher into the "mrgsgdpr" shared preferences. Helpers wait for
 * asynchronous answers, find the dialog by its "MRGSGDPR" tag, and click through the page by
 * calling its WebView client directly.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity;
import games.my.mrgs.tracker.Tracker;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import standin.ComplianceStandIn;
import standin.MRGSServerStandIn;
import standin.TestServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MRGSGDPRTest {

    private MRGSServerStandIn server;
    private ComplianceStandIn compliance;
    private Application app;

    @Before
    public void startServer() throws Exception {
        server = TestServer.start();
        compliance = ComplianceStandIn.register(server);
        // the console holds agreement version 3 of publisher "Studio B"; the player is in Germany
        ComplianceStandIn.Project project = compliance.project(TestServer.APP_ID);
        project.agreementVersion = 3;
        project.agreementTime = 1700000000L;
        project.publisher = "Studio B";
        project.publisherAgreementVersion = 3;
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void shouldShowAgreementReasonFollowsComplianceAndStoredAgreement() throws Exception {
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        gdpr.setup(app, TestServer.APP_ID, TestServer.SECRET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Nothing is stored yet, so the first check asks for an initial showing.
        assertEquals(MRGSGDPRShowReason.INITIAL, reason(gdpr, activity));
        accepted(2, "Studio B");
        // Same publisher with an older version is a version update.
        assertEquals(MRGSGDPRShowReason.VERSION_UPDATE, reason(gdpr, activity));
        accepted(2, "Studio A");
        // An older version together with a different publisher is reported as a publisher change,
        // not a version update.
        assertEquals(MRGSGDPRShowReason.PUBLISHER_UPDATE, reason(gdpr, activity));
        // an agreed version of 1 never reports a publisher change
        accepted(1, "Studio A");
        assertEquals(MRGSGDPRShowReason.VERSION_UPDATE, reason(gdpr, activity));
        accepted(3, "Studio B");
        // A matching version and publisher need nothing shown.
        assertEquals(MRGSGDPRShowReason.NONE, reason(gdpr, activity));
    }

    @Test
    public void showAgreementStoresAcceptanceSendsEventAndAnswersEveryListener() throws Exception {
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        gdpr.setup(app, TestServer.APP_ID, TestServer.SECRET);
        List<String> answers = new CopyOnWriteArrayList<>();
        // The listener is registered on the module; the test expects it to be answered before the
        // per-call callback.
        gdpr.setOnShowListener(new MRGSGDPR.OnShowListener() {
            @Override
            public void onAgreementAccepted(MRGSGDRPShowResult result) {
                answers.add("listener " + result.getReason());
            }

            @Override
            public void onAgreementError(MRGSError error) {
                answers.add("listener error");
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MRGSGDPRShowParams params = new MRGSGDPRShowParams();
        // Asking for advertising makes the page carry a contact checkbox next to the agree one.
        params.withAdvertising(true);

        gdpr.showAgreement(activity, params, (result, error) -> answers.add("callback " + result.getReason()));
        WebView page = agreementPage(activity);
        String html = shadowOf(page).getLastLoadDataWithBaseURL().data;
        assertTrue(html.contains("id=\"checkboxAgree\"") && html.contains("id=\"checkboxContact\"") && html.contains("Studio B"));

        // The query of the result URL names the ticked checkboxes; ticking checkboxContact is what
        // records advertising consent.
        clickThrough(page, "about:blank?checkboxAgree&checkboxContact");
        TestServer.waitFor(() -> answers.size() == 2);
        assertEquals("listener AGREEMENT_ACCEPTED", answers.get(0));
        assertEquals("callback AGREEMENT_ACCEPTED", answers.get(1));
        // The stored agreement takes its version and publisher from the server project.
        MRGSGDPRAcceptedAgreement agreement = gdpr.getAcceptedAgreement(app);
        assertEquals(3, agreement.getVersion());
        assertTrue(agreement.isAdvertisingAccepted());
        assertEquals("Studio B", agreement.getPublisher());

        // the acceptance reaches the server's agreementAcceptance endpoint through the tracker
        TestServer.waitFor(() -> lastAcceptanceEvent().optInt("advertising") == 1);
        JSONObject event = lastAcceptanceEvent();
        assertEquals(3, event.getInt("version"));
        assertEquals("DE", event.getString("agreementCountry"));
        assertEquals(1, event.getInt("advertising"));
        // Clearing the listener keeps it from answering in later tests that get the same instance.
        gdpr.setOnShowListener(null);
    }

    @Test
    public void legacyDelegateCallOfTheLoadingScreenShowsDefaultAgreement() throws Exception {
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        List<String> answers = new CopyOnWriteArrayList<>();
        gdpr.setDelegate(new MRGSGDPR.MRGSGDPRDelegate() {
            @Override
            public void userHasAcceptedGDPR(boolean withAdvertising) {
                answers.add("accepted " + withAdvertising);
            }

            @Override
            public void errorShowingAgreement() {
                answers.add("error");
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Legacy entry point: it shows the bundled default agreement for the given app id and
        // answers only through the delegate.
        gdpr.showDefaultAgreementAtActivity(activity, TestServer.APP_ID);
        WebView page = agreementPage(activity);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("User agreement"));
        // Only checkboxAgree is ticked, so the delegate hears withAdvertising false.
        clickThrough(page, "about:blank?checkboxAgree");
        TestServer.waitFor(() -> !answers.isEmpty());
        assertEquals("accepted false", answers.get(0));
        assertEquals(3, gdpr.getAgreedVersion(app));

        // a missing agreement file is an error for the delegate
        accepted(2, "Studio B");
        // Before this call the stored version is 2, older than the server's 3; the named file does
        // not exist, and the delegate receives this as errorShowingAgreement.
        gdpr.showAgreementAtActivity(activity, TestServer.APP_ID, "no_such_agreement.html");
        TestServer.waitFor(() -> answers.size() == 2);
        assertEquals("error", answers.get(1));
        gdpr.setDelegate(null);
    }

    @Test
    public void stateQueriesLocalizationsLinksCcpaAndReset() throws Exception {
        GDPR gdpr = (GDPR) MRGSGDPR.getInstance();
        gdpr.setup(app, TestServer.APP_ID, TestServer.SECRET);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The show-reason check runs once first, so the queries below run after the compliance
        // answer has arrived.
        reason(gdpr, activity);
        assertNull(gdpr.getAcceptedAgreement(app));
        // With nothing accepted, the agreed version reads -1 and a newer version counts as
        // available.
        assertEquals(-1, gdpr.getAgreedVersion(app));
        assertTrue(gdpr.hasNewAgreementVersion(app));

        // Accepting directly stores the server's version 3 and its agreement time, with
        // advertising declined.
        gdpr.onAgreementAccepted(app, false);
        assertEquals(3, gdpr.getAgreedVersion(app));
        assertEquals(1700000000, gdpr.getAgreementTime(app));
        assertFalse(gdpr.hasNewAgreementVersion(app));
        assertFalse(gdpr.getAcceptedAgreement(app).isAdvertisingAccepted());

        List<String> languages = gdpr.getSupportedLocalizations(app);
        assertTrue(languages.contains("en") && languages.contains("ru"));

        // Opening a link starts MRGSWebViewActivity with the address in its "url" extra.
        gdpr.openLinkInWebView(activity, "Terms", "https://example.com/terms");
        Intent link = shadowOf(activity).getNextStartedActivity();
        assertEquals(MRGSWebViewActivity.class.getName(), link.getComponent().getClassName());
        assertEquals("https://example.com/terms", link.getStringExtra("url"));

        // The CCPA button stays hidden until a user preference is set; setting 1 makes it shown.
        assertFalse(gdpr.shouldShowCCPAButton(activity));
        gdpr.setUserChangedCCPAPreferences(activity, 1);
        assertEquals(1, gdpr.getCurrentCCPAUserPreference(activity));
        assertTrue(gdpr.shouldShowCCPAButton(activity));

        // Reset clears both the agreement, back to -1, and the CCPA preference, back to 0.
        gdpr.resetModule(app);
        assertEquals(-1, gdpr.getAgreedVersion(app));
        assertEquals(0, gdpr.getCurrentCCPAUserPreference(activity));
    }

    @Test
    public void outsideTheEuTheAgreementIsAskedOnlyWhenEuOnlyIsOffOrNothingIsKnown() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The player is moved to the US for this test; the finally block restores "DE", which the
        // other tests expect.
        compliance.clientCountry = "US";
        // Registers "us-project" with the server, unlike "unknown-project".
        compliance.project("us-project");
        try {
            // the server does not know the project and nothing is stored: the user counts as under GDPR
            GDPR unknown = new GDPR();
            // A check for the unknown project, made while nothing is stored, is expected to ask
            // for the agreement.
            unknown.setup(app, "unknown-project", TestServer.SECRET);
            assertEquals(MRGSGDPRShowReason.INITIAL, reason(unknown, activity));

            GDPR gdpr = new GDPR();
            gdpr.setup(app, "us-project", TestServer.SECRET);
            // Outside the EU, a known project needs no agreement while the EU-only setting is left
            // as it starts.
            assertEquals(MRGSGDPRShowReason.NONE, reason(gdpr, activity));
            List<MRGSGDRPShowResult> results = new CopyOnWriteArrayList<>();
            // Showing the agreement anyway answers with NOT_COMPLIANT.
            gdpr.showAgreement(activity, (result, error) -> results.add(result));
            TestServer.waitFor(() -> !results.isEmpty());
            assertEquals(MRGSGDRPShowResult.Reason.NOT_COMPLIANT, results.get(0).getReason());
            // Turning EU-only off makes the agreement due for a US player.
            gdpr.onlyEU(false);
            assertEquals(MRGSGDPRShowReason.INITIAL, reason(gdpr, activity));

            // later unanswered checks fall back to the stored answer
            GDPR offline = new GDPR();
            // A fresh instance for the unknown project now gets NONE, because an answer from the
            // earlier checks is stored; the first unknown-project check ran with nothing stored.
            offline.setup(app, "unknown-project", TestServer.SECRET);
            assertEquals(MRGSGDPRShowReason.NONE, reason(offline, activity));
        } finally {
            compliance.clientCountry = "DE";
        }
    }

    @Test
    public void closingWithoutAcceptingIsCanceledAndGivenAdvertisingConsentIsKept() throws Exception {
        MRGSGDPR gdpr = MRGSGDPR.getInstance();
        gdpr.setup(app, TestServer.APP_ID, TestServer.SECRET);
        // Version 2 is stored together with an advertising consent given earlier.
        accepted(2, "Studio B");
        app.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit().putBoolean("advertising", true).commit();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> answers = new CopyOnWriteArrayList<>();

        gdpr.showAgreement(activity, (result, error) -> answers.add(error != null ? error.getErrorText() : "accepted"));
        WebView page = agreementPage(activity);
        // Without show params, the page has no contact checkbox.
        assertFalse(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("id=\"checkboxContact\""));
        ((android.app.DialogFragment) activity.getFragmentManager().findFragmentByTag("MRGSGDPR")).getDialog().onBackPressed();
        // Pressing back closes the dialog without accepting: the callback gets an error whose text
        // is "Canceled", and the stored version stays 2.
        TestServer.waitFor(() -> answers.size() == 1);
        assertEquals("Canceled", answers.get(0));
        assertEquals(2, gdpr.getAgreedVersion(app));

        gdpr.showAgreement(activity, (result, error) -> answers.add("accepted"));
        TestServer.waitFor(() -> activity.getFragmentManager().findFragmentByTag("MRGSGDPR") != null);
        // Accepting with only checkboxAgree still leaves advertising accepted, because the earlier
        // consent is kept.
        clickThrough(agreementPage(activity), "about:blank?checkboxAgree");
        TestServer.waitFor(() -> answers.size() == 2);
        assertEquals(3, gdpr.getAgreedVersion(app));
        assertTrue(gdpr.getAcceptedAgreement(app).isAdvertisingAccepted());
    }

    /**
     * Flushes the tracker, then walks every batch the server got at the agreementAcceptance
     * endpoint and keeps the last event of the last batch. With no batch yet it returns an empty
     * object, whose optInt("advertising") is 0, so the polling wait keeps going; a malformed batch
     * fails the test.
     */
    private JSONObject lastAcceptanceEvent() {
        Tracker.getInstance().flush();
        JSONObject last = new JSONObject();
        for (MRGSServerStandIn.Request batch : server.received("events/event/agreementAcceptance/")) {
            try {
                JSONArray events = batch.json(null).getJSONArray("events");
                last = events.getJSONObject(events.length() - 1);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return last;
    }

    /**
     * Asks the module whether to show the agreement and blocks until the first reason arrives; the
     * agreement argument is ignored.
     */
    private MRGSGDPRShowReason reason(MRGSGDPR gdpr, Activity activity) throws Exception {
        List<MRGSGDPRShowReason> reasons = new ArrayList<>();
        gdpr.shouldShowAgreement(activity, (reason, agreement) -> reasons.add(reason));
        TestServer.waitFor(() -> !reasons.isEmpty());
        return reasons.get(0);
    }

    /** What an earlier run of the app left after the user accepted. */
    private void accepted(int version, String publisher) {
        // Writes into the same "mrgsgdpr" preferences the module reads, with commit so the values
        // are written before the next call.
        app.getSharedPreferences("mrgsgdpr", Context.MODE_PRIVATE).edit()
                .putInt("version", version).putString("publisher", publisher).commit();
    }

    /**
     * Waits for the dialog fragment tagged "MRGSGDPR", runs pending main-looper work so its view
     * exists and the page is loaded, then takes the WebView as the first child of the dialog's
     * root view.
     */
    static WebView agreementPage(Activity activity) throws Exception {
        TestServer.waitFor(() -> activity.getFragmentManager().findFragmentByTag("MRGSGDPR") != null);
        Fragment dialog = activity.getFragmentManager().findFragmentByTag("MRGSGDPR");
        ShadowLooper.idleMainLooper();
        return (WebView) ((ViewGroup) dialog.getView()).getChildAt(0);
    }

    /** The page's accept button navigates to the result URL. */
    static void clickThrough(WebView page, String url) {
        // The address goes straight to the page's WebViewClient. The assertion requires the client
        // to intercept it. The main looper is then advanced 200 ms so the posted result handling
        // runs.
        WebViewClient client = shadowOf(page).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page, url));
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
    }
}
