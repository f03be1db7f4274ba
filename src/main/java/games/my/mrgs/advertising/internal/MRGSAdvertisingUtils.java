package games.my.mrgs.advertising.internal;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.utils.MRGSFileManager;
import games.my.mrgs.utils.MRGSPair;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;

/**
 * Campaign checks and the cache layout: cacheDir/MRGSAdvertising/&lt;campaign id&gt;/ holds the
 * campaign's image, video and playable files.
 */
public final class MRGSAdvertisingUtils {

    public static final String VIDEO_FILE = "video.mp4";
    public static final String PLAYABLE_FILE = "playable.zip";
    public static final String PLAYABLE_DIR = "playable";

    private MRGSAdvertisingUtils() {
    }

    public static File getCacheDir(Context context) {
        return new File(context.getCacheDir(), "MRGSAdvertising");
    }

    public static File getCampaignDir(File root, MRGSAdvertisingCampaign campaign) {
        return new File(root, campaign.getId());
    }

    /**
     * Drops every cached campaign; files of an earlier run are not used again.
     */
    public static void removeAllDspAds(Context context) {
        // Deletes the whole MRGSAdvertising folder, every cached campaign at once.
        MRGSFileManager.deleteDirectory(getCacheDir(context));
    }

    /**
     * A link the store or browser can open: not empty and with a scheme.
     */
    public static boolean validateLink(@Nullable String link) {
        // A link with a scheme such as market or https passes; a bare path or empty text fails.
        return MRGSStringUtils.isNotEmpty(link) && MRGSStringUtils.isNotEmpty(Uri.parse(link).getScheme());
    }

    /**
     * A campaign is valid when it holds what its type shows: an image for the screen (static), a
     * video, or a playable archive.
     */
    public static boolean isValid(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        // STATIC falls to the default and is valid only when an image with a url exists.
        switch (campaign.getType()) {
            case VIDEO:
                return MRGSStringUtils.isNotEmpty(campaign.getVideoUrl());
            case PLAYABLE:
                return MRGSStringUtils.isNotEmpty(campaign.getPlayableUrl());
            default:
                return getImageFileName(campaign, device) != null;
        }
    }

    /**
     * The url (first) and hash (second) of the image closest to the screen size, preferring the
     * screen's orientation; both null when the campaign has no image.
     */
    public static MRGSPair<String, String> getSuitableImagePath(MRGSAdvertisingCampaign campaign, int width, int height) {
        MRGSAdvertisingCampaign.Image best = null;
        long bestScore = Long.MAX_VALUE;
        for (MRGSAdvertisingCampaign.Image image : campaign.getImages()) {
            if (MRGSStringUtils.isEmpty(image.url)) {
                continue;
            }
            // The size difference is summed as a long so it cannot overflow; a 1080x1920 image for
            // a 1080x1800 screen scores 120.
            long score = Math.abs((long) image.width - width) + Math.abs((long) image.height - height);
            // Square counts as landscape. A wrong orientation adds Integer.MAX_VALUE, which at
            // real screen sizes ranks every rotated image behind any image of the screen's
            // orientation.
            if ((image.width >= image.height) != (width >= height)) {
                score += Integer.MAX_VALUE;
            }
            // Strict less-than keeps the first of equally close images.
            if (score < bestScore) {
                best = image;
                bestScore = score;
            }
        }
        return best == null ? new MRGSPair<>(null, null) : new MRGSPair<>(best.url, best.hash);
    }

    @Nullable
    public static String getImageFileName(MRGSAdvertisingCampaign campaign, MRGSDevice device) {
        final String url = getSuitableImagePath(campaign, device.getApplicationWidth(), device.getApplicationHeight()).first;
        if (url == null) {
            return null;
        }
        // Only the extension of the url's last path segment is kept: a last segment of
        // "banner.png" gives "image.png", and one with no dot gives "image".
        final String path = Uri.parse(url).getLastPathSegment();
        final int dot = path != null ? path.lastIndexOf('.') : -1;
        return "image" + (dot >= 0 ? path.substring(dot) : "");
    }

    @Nullable
    public static String getVideoFileName(MRGSAdvertisingCampaign campaign) {
        return MRGSStringUtils.isNotEmpty(campaign.getVideoUrl()) ? VIDEO_FILE : null;
    }

    @Nullable
    public static String getPlayableCompressedFileName(MRGSAdvertisingCampaign campaign) {
        return MRGSStringUtils.isNotEmpty(campaign.getPlayableUrl()) ? PLAYABLE_FILE : null;
    }
}
