/*
 * Wraps a Facebook SDK AccessToken in the module's Token type so the cloud code can pass it on.
 */
package games.my.mrgs.authentication.facebook.internal.cloud;

import com.facebook.AccessToken;

import games.my.mrgs.authentication.facebook.internal.Token;

final class TokenUtils {
    private TokenUtils() {
    }

    static Token from(AccessToken accessToken) {
        return new Token(accessToken);
    }
}
