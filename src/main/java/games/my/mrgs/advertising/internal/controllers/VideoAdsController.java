/*
 * Plays the campaign's video file from its cache folder in an AdsActivity subclass. One completed
 * flag, set by the player's completion callback, drives both behaviours. Before the video ends,
 * taps do nothing and closing reports skipped. After it ends, a tap opens the link and closing
 * reports not skipped.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.view.View;
import android.widget.VideoView;

import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;

import java.io.File;

/**
 * Shows a video campaign. Closing before the video ends skips it; a tap after the end opens the
 * campaign's link.
 */
public final class VideoAdsController {

    private VideoAdsController() {
    }

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String placementId) {
        final File dir = MRGSAdvertisingUtils.getCampaignDir(MRGSAdvertisingUtils.getCacheDir(MRGService.getAppContext()), campaign);
        AdsActivity.start(activity, VideoAdsActivity.class, campaign, new File(dir, MRGSAdvertisingUtils.getVideoFileName(campaign)), placementId);
    }

    public static final class VideoAdsActivity extends AdsActivity {
        /**
         * Not saved in the instance state, so an activity rebuilt after rotation starts again as
         * not completed.
         */
        private boolean completed;

        @Override
        View createContentView(File file) {
            final VideoView video = new VideoView(this);
            video.setVideoPath(file.getAbsolutePath());
            video.setOnCompletionListener(player -> completed = true);
            video.setOnClickListener(v -> {
                if (completed) {
                    openLink();
                }
            });
            // Playback is asked to start at once, before the view is attached to the window.
            video.start();
            return video;
        }

        @Override
        boolean isSkipped() {
            // Read by the close button and Back through the base class, so closing mid-video
            // broadcasts skipped = true.
            return !completed;
        }
    }
}
