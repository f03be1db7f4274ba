package games.my.mrgs.authentication;

import java.util.List;

/**
 * A network's access token: its value, expiry (seconds since the epoch, 0 when unknown) and the
 * scopes granted.
 */
public interface MRGSAccessToken {
    String getSocialId();

    String getAccessToken();

    /**
     * Seconds, not milliseconds; check for 0 before comparing it with the clock.
     */
    long getExpirationDate();

    List<String> getGrantedScopes();
}
