package games.my.mrgs.authentication;

/**
 * A player of a social network.
 */
public interface MRGSUser {
    String getUserId();

    String getSocialId();

    String getFullName();

    String getAvatarUrl();
}
