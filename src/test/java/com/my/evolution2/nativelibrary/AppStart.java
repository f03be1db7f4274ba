/*
 * Starts the launcher activity against a local server and runs the main looper for about two
 * seconds. It follows at most one activity launch. It then walks the visible view tree of the
 * resulting activity, and of the latest dialog if one is showing, printing every non-empty text
 * and web page. Everything printed is also collected in shown, and the final assertion searches
 * that text for the publisher sentence.
 */
package com.my.evolution2.nativelibrary;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import games.my.mrgs.MRGService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import standin.ComplianceStandIn;
import standin.MRGSServerStandIn;

/**
 * The start: the host's part. Robolectric creates Evo2LibraryApplication (the manifest's
 * application) and LoadingActivity (the launcher) with the SDK pointed at the server stand-in,
 * and this prints what the app shows. Run: mvn -q -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        MRGSServerStandIn server = new MRGSServerStandIn("<MRGS_APP_ID>", "secret").start();
        // The compliance service's record for this project carries the publisher name that the
        // final assertion looks for.
        ComplianceStandIn.register(server).project("<MRGS_APP_ID>").publisher = "Evolution Studio";
        MRGService.getInstance().setHost(server.url());
        Activity activity = Robolectric.buildActivity(LoadingActivity.class).setup().get();
        // A hundred rounds of idling plus a 20 ms sleep give background work about two seconds to
        // post its results to the main thread.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only one launch is followed; an activity started by the next activity is not pursued.
        if (next != null) {
            System.out.println("[started " + next.getComponent().getClassName() + "]");
            // The new activity is built from the started intent, so it receives that intent's
            // extras.
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.getWindow().getDecorView());
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog is printed only while it is still showing.
        if (dialog != null && dialog.isShowing()) {
            print(dialog.getWindow().getDecorView());
        }
        System.out.println(activity.isFinishing() ? "[finished]" : "[showing " + activity.getClass().getSimpleName() + "]");
        server.stop();
        // the agreement names the publisher the server holds for the app's id
        assertTrue(shown.toString().contains("privacy policy of Evolution Studio."));
    }

    /**
     * Static and never cleared, so it holds all text printed in this run.
     */
    private static final StringBuilder shown = new StringBuilder();

    private static void show(CharSequence text) {
        System.out.println(text);
        shown.append(text).append('\n');
    }

    private static void print(View view) {
        // A WebView with a client is told its page finished, and the looper then runs 100 ms, so
        // content set in response is there when the view is read. This happens before the
        // visibility check, so a hidden WebView also gets the call.
        if (view instanceof WebView && shadowOf((WebView) view).getWebViewClient() != null) {
            // the renderer's part: the page has finished loading
            shadowOf((WebView) view).getWebViewClient().onPageFinished((WebView) view, "about:blank");
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        // An invisible or gone view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) return;
        // A TextView with empty text prints nothing, even if it is also a container.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            show(((TextView) view).getText());
        } else if (view instanceof WebView) {
            // HTML loaded with loadDataWithBaseURL is printed as plain text. Without it, the last
            // loaded URL is printed instead.
            ShadowWebView.LoadDataWithBaseURL loaded = shadowOf((WebView) view).getLastLoadDataWithBaseURL();
            String data = loaded != null ? loaded.data : null;
            show(data != null ? Html.fromHtml(data, 0).toString().trim() : shadowOf((WebView) view).getLastLoadedUrl());
        } else if (view instanceof ViewGroup) {
            // Children are visited depth-first in their index order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
