/*
 * Callback that receives a downloaded avatar bitmap, or the error that stopped it.
 */
package games.my.mrgs.authentication;

import android.graphics.Bitmap;

import games.my.mrgs.MRGSError;

public interface MRGSAvatarCallback {
    void onSuccess(Bitmap avatar);

    void onError(MRGSError error);
}
