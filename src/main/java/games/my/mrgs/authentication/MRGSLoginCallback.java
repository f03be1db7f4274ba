/*
 * Receives the credentials of a successful login or the error of a failed one; neither argument is
 * null.
 */
package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

public interface MRGSLoginCallback {
    void onSuccess(@NonNull MRGSCredentials credentials);

    void onError(@NonNull MRGSError error);
}
