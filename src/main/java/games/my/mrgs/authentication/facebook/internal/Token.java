package games.my.mrgs.authentication.facebook.internal;

import com.facebook.AccessToken;

/**
 * The Facebook access token the Graph API requests are made with.
 */
public final class Token {
    private static final String GAMING_GRAPH_DOMAIN = "gaming";

    private final AccessToken accessToken;

    public Token(AccessToken accessToken) {
        this.accessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return accessToken;
    }

    /**
     * True when the player logged in through Facebook Gaming.
     */
    public boolean isGameLogin() {
        // The constant comes first, so a null graph domain yields false rather than throwing; any
        // other domain counts as a regular login.
        return GAMING_GRAPH_DOMAIN.equals(accessToken.getGraphDomain());
    }
}
