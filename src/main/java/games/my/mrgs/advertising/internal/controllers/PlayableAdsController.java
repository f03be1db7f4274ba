/*
 * Finds index.html inside the playable subfolder of the campaign's cache folder and shows it in a
 * WebView through the shared AdsActivity flow. The page is not allowed to navigate: every
 * navigation it starts is swallowed and turned into openLink, so following any link closes the ad
 * as watched. Closing with the button or Back uses the base verdict, not skipped.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;

import java.io.File;

/**
 * Shows a playable campaign: the index.html of its unpacked archive in a web view. A link the page
 * opens leads to the campaign's link.
 */
public final class PlayableAdsController {

    private PlayableAdsController() {
    }

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String placementId) {
        final File dir = MRGSAdvertisingUtils.getCampaignDir(MRGSAdvertisingUtils.getCacheDir(MRGService.getAppContext()), campaign);
        final File index = new File(new File(dir, MRGSAdvertisingUtils.PLAYABLE_DIR), "index.html");
        AdsActivity.start(activity, PlayableAdsActivity.class, campaign, index, placementId);
    }

    public static final class PlayableAdsActivity extends AdsActivity {
        @Override
        View createContentView(File file) {
            final WebView web = new WebView(this);
            web.getSettings().setJavaScriptEnabled(true);
            // File access lets the WebView load the page from the file URI built below.
            web.getSettings().setAllowFileAccess(true);
            web.setWebViewClient(new WebViewClient() {
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    openLink();
                    return true;
                }
            });
            web.loadUrl(Uri.fromFile(file).toString());
            return web;
        }
    }
}
