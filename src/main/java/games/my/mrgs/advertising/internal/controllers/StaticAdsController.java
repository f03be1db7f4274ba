/*
 * Takes the image file that MRGSAdvertisingUtils picks for this campaign and device from the
 * campaign's cache folder, and shows it in an ImageView through AdsActivity. A tap on the image
 * opens the campaign link and closes the ad as not skipped. The close button and Back keep the
 * base default, which also reports not skipped.
 */
package games.my.mrgs.advertising.internal.controllers;

import android.app.Activity;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.advertising.internal.MRGSAdvertisingCampaign;
import games.my.mrgs.advertising.internal.MRGSAdvertisingUtils;

import java.io.File;

/**
 * Shows a static campaign: its image; a tap opens the campaign's link.
 */
public final class StaticAdsController {

    private StaticAdsController() {
    }

    public static void showAds(Activity activity, MRGSAdvertisingCampaign campaign, String placementId) {
        final File dir = MRGSAdvertisingUtils.getCampaignDir(MRGSAdvertisingUtils.getCacheDir(MRGService.getAppContext()), campaign);
        final File image = new File(dir, MRGSAdvertisingUtils.getImageFileName(campaign, MRGSDevice.getInstance()));
        AdsActivity.start(activity, StaticAdsActivity.class, campaign, image, placementId);
    }

    public static final class StaticAdsActivity extends AdsActivity {
        @Override
        View createContentView(File file) {
            final ImageView image = new ImageView(this);
            // Decoding runs on the main thread inside onCreate. If the file can't be decoded,
            // decodeFile returns null and the view stays empty while the close button still works.
            image.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
            image.setOnClickListener(v -> openLink());
            return image;
        }
    }
}
