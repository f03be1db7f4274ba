package standin;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the server's advert, showcase and support actions (added to {@link MRGSServerStandIn}
 * with {@link #register}):
 * <ul>
 * <li>iuas_check_campaign - with POST showcase=1 the showcase (every campaign in short); else the
 * campaign of the asked type (forcevideo=1: video, else static) shown least in POST watch_history.</li>
 * <li>iuas_test_campaign - the campaign of POST campaign_id.</li>
 * <li>Either answers "no campaign" (errorText, no response) when no campaign fits.</li>
 * <li>support_deleteProfile / support_cancelProfileDeletion - per openUDID; cancelling with no
 * deletion asked for is an error.</li>
 * <li>ads/files/&lt;id&gt;/&lt;name&gt; - a campaign's files (their md5 is the campaign's hash): its
 * pictures are small PNG placeholders, one solid disc; its video is the JSON naming it;
 * ads/impression/&lt;id&gt; - impression pings.</li>
 * </ul>
 */
public final class AdsStandIn {
    /** The console's campaigns by id, in the answer's form; tests may add more. */
    public static final Map<Integer, JSONObject> campaigns = new TreeMap<>();
    private static final Set<String> deletions = ConcurrentHashMap.newKeySet();

    private AdsStandIn() {
    }

    public static synchronized void register(MRGSServerStandIn server) throws Exception {
        final String base = server.url();
        if (campaigns.isEmpty()) {
            campaigns.put(1, campaign(base, 1, "static"));
            campaigns.put(2, campaign(base, 2, "video"));
        }
        server.onPath("ads/files/", r -> new MRGSServerStandIn.FileAnswer(file(r.path), r.path.endsWith(".png") ? "image/png" : "application/json"));
        server.onPath("ads/impression/", r -> new JSONObject().put("status", 200));
        server.onAction("iuas_check_campaign", AdsStandIn::check);
        server.onAction("iuas_test_campaign", r -> {
            final JSONObject campaign = campaigns.get(Integer.parseInt(r.post.get("campaign_id")));
            return campaign != null ? new JSONObject().put("response", campaign) : noCampaign();
        });
        server.onAction("support_deleteProfile", r -> {
            deletions.add(r.post.get("openUDID"));
            return new JSONObject().put("response", new JSONObject().put("status", "deletion scheduled"));
        });
        server.onAction("support_cancelProfileDeletion", r -> deletions.remove(r.post.get("openUDID"))
                ? new JSONObject().put("response", new JSONObject().put("status", "deletion cancelled"))
                : new JSONObject().put("errorText", "no profile deletion asked for"));
    }

    private static JSONObject check(MRGSServerStandIn.Request r) throws Exception {
        if ("1".equals(r.post.get("showcase"))) {
            final JSONArray games = new JSONArray();
            for (JSONObject campaign : campaigns.values()) {
                games.put(new JSONObject().put("id", campaign.get("id")).put("link", campaign.get("link")));
            }
            return new JSONObject().put("response", new JSONObject().put("showcase", games));
        }
        final String type = "1".equals(r.post.get("forcevideo")) ? "video" : "static";
        final JSONObject history = r.post.containsKey("watch_history") ? new JSONObject(r.post.get("watch_history")) : new JSONObject();
        JSONObject best = null;
        for (JSONObject campaign : campaigns.values()) {
            if (type.equals(campaign.get("type")) && (best == null
                    || history.optInt(campaign.getString("id")) < history.optInt(best.getString("id")))) {
                best = campaign;
            }
        }
        return best != null ? new JSONObject().put("response", best) : noCampaign();
    }

    private static JSONObject noCampaign() throws Exception {
        return new JSONObject().put("errorText", "no campaign");
    }

    /** A campaign whose files this stand-in serves. */
    public static JSONObject campaign(String base, int id, String type) throws Exception {
        final String files = base + "ads/files/" + id + "/";
        final JSONObject campaign = new JSONObject().put("id", String.valueOf(id)).put("type", type)
                .put("link", "https://play.google.com/store/apps/details?id=game" + id)
                .put("images", new JSONArray()
                        .put(image(files + "portrait.png", 1080, 1920))
                        .put(image(files + "landscape.png", 1920, 1080)))
                .put("impressionLinks", new JSONArray().put(base + "ads/impression/" + id));
        if ("video".equals(type)) {
            campaign.put("video", new JSONObject().put("url", files + "video.mp4").put("hash", fileHash(files + "video.mp4")));
        }
        return campaign;
    }

    private static JSONObject image(String url, int width, int height) throws Exception {
        return new JSONObject().put("url", url).put("hash", fileHash(url)).put("width", width).put("height", height);
    }

    /** The content of a file: a picture (a solid disc on white) for .png, else the JSON naming it. */
    private static byte[] file(String path) throws Exception {
        if (!path.endsWith(".png")) {
            return new JSONObject().put("file", path).toString().getBytes(StandardCharsets.UTF_8);
        }
        final boolean portrait = path.endsWith("portrait.png");
        final BufferedImage image = new BufferedImage(portrait ? 108 : 192, portrait ? 192 : 108, BufferedImage.TYPE_INT_RGB);
        final Graphics2D graphics = image.createGraphics();
        graphics.setColor(Color.WHITE);
        graphics.fillRect(0, 0, image.getWidth(), image.getHeight());
        graphics.setColor(new Color(0x1E88E5));
        graphics.fillOval(image.getWidth() / 2 - 40, image.getHeight() / 2 - 40, 80, 80);
        graphics.dispose();
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static String fileHash(String url) throws Exception {
        return MRGSServerStandIn.md5(file(url.substring(url.indexOf("ads/files/"))));
    }
}
