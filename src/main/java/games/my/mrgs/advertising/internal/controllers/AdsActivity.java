/*
 * Base activity for showing a campaign full screen. start packs the campaign id, file path, link
 * and placement id into an intent. onCreate builds a black frame holding the subclass's content
 * view and a close button at the top end. close reports the outcome through a local broadcast and
 * then finishes. Subclasses supply the view and may override isSkipped. The finished flag limits
 * the callback to one broadcast per activity instance, whether the close comes from the button,
 * Back or openLink.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.advertising.R;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.history.AdvertHistoryManager;

import java.io.File;

/**
 * Shows one campaign full screen with a close button. Closing it sends the
 * games.my.mrgs.advertising.callback broadcast the advert waits for.
 */
abstract class AdsActivity extends Activity {
    static final String EXTRA_CAMPAIGN_ID = "games.my.mrgs.advertising.campaignId";
    static final String EXTRA_FILE = "games.my.mrgs.advertising.file";
    static final String EXTRA_LINK = "games.my.mrgs.advertising.link";
    static final String EXTRA_PLACEMENT_ID = "games.my.mrgs.advertising.placementId";

    private boolean finished;

    /**
     * Falls back to the application context when no activity is given. campaign and file are read
     * without null checks, so both must be non-null.
     */
    static void start(Activity activity, Class<? extends AdsActivity> activityClass, MRGSAdvertisingCampaign campaign, File file, String placementId) {
        final Context context = activity != null ? activity : games.my.mrgs.MRGService.getAppContext();
        final Intent intent = new Intent(context, activityClass)
                .putExtra(EXTRA_CAMPAIGN_ID, campaign.getId())
                .putExtra(EXTRA_FILE, file.getAbsolutePath())
                .putExtra(EXTRA_LINK, campaign.getLink())
                .putExtra(EXTRA_PLACEMENT_ID, placementId);
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, so the
        // flag is added only when the application context is used.
        if (activity == null) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        MRGSLog.d("MRGSAdvertising show campaign " + campaign.getId() + " in " + activityClass.getSimpleName());
        context.startActivity(intent);
    }

    /**
     * The view showing the campaign's file.
     */
    abstract View createContentView(File file);

    /**
     * Whether closing now counts as skipping the ad.
     */
    boolean isSkipped() {
        return false;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // The path comes back from the extra set in start. The content is added before the close
        // button, so the button draws on top of it.
        root.addView(createContentView(new File(getIntent().getStringExtra(EXTRA_FILE))));
        final Button close = new Button(this);
        close.setText(R.string.mrgs_close);
        close.setContentDescription("close");
        close.setOnClickListener(v -> close(isSkipped()));
        root.addView(close, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(root);
        // A show is counted only on first creation. A recreation, for example after rotation,
        // passes a saved state and is not counted again.
        if (savedInstanceState == null) {
            AdvertHistoryManager.getInstance().addShowedAdvert(getIntent().getStringExtra(EXTRA_CAMPAIGN_ID));
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces the default finish, so leaving with Back still sends the callback with the same
        // skipped verdict as the button.
        close(isSkipped());
    }

    /**
     * Opens the campaign's link and ends the ad as watched.
     */
    void openLink() {
        // If the link can't be parsed or no app handles it, the error is only logged and the ad
        // still closes as not skipped.
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getIntent().getStringExtra(EXTRA_LINK))));
        } catch (Exception e) {
            MRGSLog.error("MRGSAdvertising couldn't open campaign link", e);
        }
        close(false);
    }

    void close(boolean skipped) {
        // Blocks a second broadcast, for example when a link tap is followed by Back before the
        // activity is gone.
        if (finished) {
            return;
        }
        finished = true;
        // uncompleted is always false here; only skipped varies, and the caller supplies it.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("games.my.mrgs.advertising.callback")
                .putExtra("games.my.mrgs.advertising.callback.skipped", skipped)
                .putExtra("games.my.mrgs.advertising.callback.uncompleted", false));
        finish();
    }
}
