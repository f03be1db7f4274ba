/*
 * Static helpers for the Google Play module. They find its params in module settings or JSON, turn
 * a Play Games Player into an MRGSUser, and draw any Drawable into a Bitmap.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import androidx.annotation.Nullable;

import com.google.android.gms.games.Player;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.authentication.internal.AuthUser;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class GooglePlayUtils {

    private static final String J_GOOGLE_GAMES = "GoogleGames";

    private static final String J_ENABLE = "enable";

    private static final String J_GOOGLE_GAMES_CLIENT_ID = "clientId";

    /**
     * A params object registered under MRGSGooglePlayGamesParams takes precedence, even when the
     * stored value is null. Only when that key is absent is the "GoogleGames" JSON entry parsed.
     */
    @Nullable
    static MRGSGooglePlayGamesParams findGoogleParams(Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                                                      Map<String, JSONObject> jsonParams) {
        return moduleParams.containsKey(MRGSGooglePlayGamesParams.class) ?
                (MRGSGooglePlayGamesParams) moduleParams.get(MRGSGooglePlayGamesParams.class) :
                parseGoogleGames(jsonParams.get(J_GOOGLE_GAMES));
    }

    @Nullable
    static MRGSGooglePlayGamesParams parseGoogleGames(@Nullable JSONObject json) {
        if (json != null && json.optBoolean(J_ENABLE, false)) {
            return MRGSGooglePlayGamesParams.init(json.optString(J_GOOGLE_GAMES_CLIENT_ID));
        }
        return null;
    }

    /**
     * The high-resolution image is preferred. For example, an icon URI with no hi-res URI keeps
     * the icon URL, while both present selects the hi-res one. With neither, the avatar URL is
     * empty.
     */
    public static MRGSUser toMRGSUser(Player player) {
        String avaUrl = player.getIconImageUri() != null ? player.getIconImageUri().toString() : "";
        String hiResAvaUrl = player.getHiResImageUri() != null ? player.getHiResImageUri().toString() : "";

        if (MRGSStringUtils.isNotEmpty(hiResAvaUrl)) {
            avaUrl = hiResAvaUrl;
        }
        return AuthUser.builder(player.getPlayerId(), "google_play_games")
                .withFullName(player.getDisplayName())
                .withAvatarUrl(avaUrl)
                .build();
    }

    /**
     * A BitmapDrawable with a bitmap returns that bitmap itself. Any other drawable is painted
     * onto a new ARGB_8888 bitmap of its intrinsic size.
     */
    public static Bitmap toBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            if (bitmapDrawable.getBitmap() != null) {
                return bitmapDrawable.getBitmap();
            }
        }
        Bitmap bitmap;
        // Drawables with no intrinsic size report -1, as a ColorDrawable does, and createBitmap
        // rejects sizes below 1, so those get a 1x1 bitmap.
        if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        } else {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        }

        Canvas canvas = new Canvas(bitmap);
        // The bounds must match the canvas, or the drawable would paint at its own bounds,
        // possibly empty, and leave the bitmap blank.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }
}
