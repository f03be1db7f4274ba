/*
 * Mutable login result: the social id is fixed at construction, and the user id, user and token
 * are filled in by setters. Each getter returns null until its setter has run.
 */
package games.my.mrgs.authentication.internal;

import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSCredentials;
import games.my.mrgs.authentication.MRGSUser;

public final class Credentials implements MRGSCredentials {
    private final String socialId;
    /**
     * Kept separately from the user, so it can be set even when no user object is available.
     */
    private String userId;
    private MRGSUser user;
    private MRGSAccessToken accessToken;

    /**
     * Only the social id is required here; the other fields are left for the login code to fill in
     * with setters.
     */
    public Credentials(String socialId) {
        this.socialId = socialId;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    @Override
    public MRGSUser getUser() {
        return user;
    }

    public void setUser(MRGSUser user) {
        this.user = user;
    }

    @Override
    public MRGSAccessToken getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(MRGSAccessToken accessToken) {
        this.accessToken = accessToken;
    }
}
