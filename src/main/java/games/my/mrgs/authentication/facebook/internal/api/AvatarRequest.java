/*
 * Downloads a Facebook profile picture over HttpURLConnection on a background thread and decodes
 * it into a Bitmap. The URL is built once in the constructor, and execute reports the outcome to
 * the callback.
 */
package games.my.mrgs.authentication.facebook.internal.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.internal.AuthErrors;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads a user's profile picture, from the gaming graph for a Facebook Gaming login.
 */
public final class AvatarRequest {
    private final String url;

    public AvatarRequest(String userId, boolean isGameLogin) {
        // Zero width and height select the default large picture.
        this(userId, 0, 0, isGameLogin);
    }

    public AvatarRequest(String userId, int width, int height, boolean isGameLogin) {
        String host = isGameLogin ? "https://graph.fb.gg/" : "https://graph.facebook.com/";
        // Both dimensions must be positive to ask for an exact size. For example, 200 and 0 falls
        // back to "?type=large", while 200 and 100 gives "?width=200&height=100".
        String size = width > 0 && height > 0 ? "?width=" + width + "&height=" + height : "?type=large";
        url = host + userId + "/picture" + size;
    }

    public void execute(MRGSAvatarCallback callback) {
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                connection.setInstanceFollowRedirects(true);
                try (InputStream in = connection.getInputStream()) {
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    // decodeStream answers null when the bytes are not a decodable image; that
                    // case is reported as an error rather than passed on.
                    if (bitmap == null) {
                        callback.onError(AuthErrors.apiError("Couldn't decode avatar."));
                    } else {
                        callback.onSuccess(bitmap);
                    }
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                // Failures such as a malformed URL or a network error end here. The callback runs
                // on the thread invokeInBackground used, not the caller's.
                callback.onError(AuthErrors.apiError("Couldn't retrieve avatar: " + e));
            }
        });
    }
}
