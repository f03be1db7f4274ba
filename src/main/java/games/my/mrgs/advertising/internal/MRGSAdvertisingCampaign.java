/*
 * Turns one campaign map from the server's answer into a value object. fromMRGSMap rejects a map
 * without an id or a known type. It then copies the images, impression links, video and playable
 * maps and the hash flag, converting loose JSON values through string, number and asMap. video and
 * playable are never null, so their url and hash getters return null instead of throwing when the
 * answer lacks that part.
 */
package games.my.mrgs.advertising.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A campaign from the iuas_check_campaign answer: {"id", "type" (static, video or playable),
 * "link", "checkHashDisabled", "images": [{"url", "hash", "width", "height"}], "video": {"url",
 * "hash"}, "playable": {"url", "hash"}, "impressionLinks": [..]}.
 */
public final class MRGSAdvertisingCampaign {

    public enum ContentType {
        PLAYABLE, STATIC, VIDEO
    }

    /**
     * One image of the campaign and the screen size it is made for.
     */
    static final class Image {
        final String url;
        final String hash;
        /**
         * Width and height are 0 when the answer had no usable size.
         */
        final int width;
        final int height;

        Image(String url, String hash, int width, int height) {
            this.url = url;
            this.hash = hash;
            this.width = width;
            this.height = height;
        }
    }

    private final String id;
    private final String link;
    private final ContentType type;
    private final boolean checkHashDisabled;
    /**
     * Images are kept in answer order; items that are not maps are dropped.
     */
    private final List<Image> images;
    private final MRGSMap video;
    private final MRGSMap playable;
    /**
     * This list is unmodifiable, so callers of getImpressionLinks cannot change it.
     */
    private final List<String> impressionLinks;

    private MRGSAdvertisingCampaign(String id, String link, ContentType type, boolean checkHashDisabled, List<Image> images,
                                    MRGSMap video, MRGSMap playable, List<String> impressionLinks) {
        this.id = id;
        this.link = link;
        this.type = type;
        this.checkHashDisabled = checkHashDisabled;
        this.images = images;
        this.video = video;
        this.playable = playable;
        this.impressionLinks = impressionLinks;
    }

    /**
     * The campaign of an answer, or null when it has no id or no known type.
     */
    @Nullable
    public static MRGSAdvertisingCampaign fromMRGSMap(@Nullable MRGSMap map) {
        if (map == null) {
            return null;
        }
        final String id = string(map.get("id"));
        ContentType type = null;
        for (ContentType t : ContentType.values()) {
            // The match ignores case, so "Video" and "video" both give VIDEO. A missing or unknown
            // type leaves null, and the campaign is rejected.
            if (t.name().equalsIgnoreCase(string(map.get("type")))) {
                type = t;
            }
        }
        // An empty id counts as missing; for example, {"id": "", "type": "static"} gives null.
        if (id == null || id.isEmpty() || type == null) {
            MRGSLog.d("MRGSAdvertisingCampaign: no campaign in " + map);
            return null;
        }
        final List<Image> images = new ArrayList<>();
        // A "images" value that is not a list gives an empty list rather than an error.
        if (map.get("images") instanceof List) {
            for (Object item : (List<?>) map.get("images")) {
                // Only MRGSMap items are read; any other Map type is skipped.
                if (item instanceof MRGSMap) {
                    MRGSMap image = (MRGSMap) item;
                    // A missing url or hash stays null, and a missing or non-numeric size becomes
                    // 0.
                    images.add(new Image(string(image.get("url")), string(image.get("hash")), number(image.get("width")), number(image.get("height"))));
                }
            }
        }
        final List<String> links = new ArrayList<>();
        if (map.get("impressionLinks") instanceof List) {
            for (Object item : (List<?>) map.get("impressionLinks")) {
                // Each item becomes text through String.valueOf, so a null item becomes "null".
                links.add(String.valueOf(item));
            }
        }
        // The flag goes through number, so true, 1 or "1" turn hash checking off. false, 0, a
        // missing value or "yes" leave it on.
        return new MRGSAdvertisingCampaign(id, string(map.get("link")), type, number(map.get("checkHashDisabled")) != 0,
                images, asMap(map.get("video")), asMap(map.get("playable")), Collections.unmodifiableList(links));
    }

    public String getId() {
        return id;
    }

    public String getLink() {
        return link;
    }

    public ContentType getType() {
        return type;
    }

    public boolean isCheckHashDisabled() {
        return checkHashDisabled;
    }

    public String getVideoUrl() {
        return string(video.get("url"));
    }

    public String getVideoHash() {
        return string(video.get("hash"));
    }

    public String getPlayableUrl() {
        return string(playable.get("url"));
    }

    public String getPlayableHash() {
        return string(playable.get("hash"));
    }

    public List<String> getImpressionLinks() {
        return impressionLinks;
    }

    /**
     * Package-private; getSuitableImagePath in MRGSAdvertisingUtils reads it when choosing an
     * image.
     */
    List<Image> getImages() {
        return images;
    }

    private static MRGSMap asMap(Object value) {
        // A missing part, or one that is not a map, becomes an empty map, so the video and
        // playable getters need no null checks.
        return value instanceof MRGSMap ? (MRGSMap) value : new MRGSMap();
    }

    private static String string(Object value) {
        // Keeps null as null, rather than String.valueOf's "null", so emptiness checks see a
        // missing value.
        return value == null ? null : String.valueOf(value);
    }

    /**
     * Numbers are truncated to int (2.7 gives 2), and booleans give 1 or 0. Text is parsed as an
     * integer, and anything that fails to parse gives 0, including "2.5".
     */
    private static int number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        try {
            return value == null ? 0 : Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
