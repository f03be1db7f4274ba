package games.my.mrgs.authentication;

/**
 * What a login gives: the player's id, the player and the access token.
 */
public interface MRGSCredentials {
    String getSocialId();

    /**
     * The player's id within the network named by getSocialId.
     */
    String getUserId();

    MRGSUser getUser();

    MRGSAccessToken getAccessToken();
}
