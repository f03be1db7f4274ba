/*
 * Immutable user record made through a builder that takes the user id and social id up front, with
 * the name and avatar URL as optional extras.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSUser;

/**
 * Name and avatar URL default to empty strings, so without the builder's setters they read as ""
 * and not null.
 */
public final class AuthUser implements MRGSUser {
    private final String userId;
    private final String socialId;
    private final String fullName;
    private final String avatarUrl;

    private AuthUser(Builder builder) {
        userId = builder.userId;
        socialId = builder.socialId;
        fullName = builder.fullName;
        avatarUrl = builder.avatarUrl;
    }

    @NonNull
    public static Builder builder(String userId, String socialId) {
        return new Builder(userId, socialId);
    }

    @Override
    public String getUserId() {
        return userId;
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    @Override
    public String toString() {
        // The avatar URL is left out of this text; only the ids and the name are printed.
        return "AuthUser{userId='" + userId + "', socialId='" + socialId + "', fullName='" + fullName + "'}";
    }

    public static final class Builder {
        private final String userId;
        private final String socialId;
        /**
         * Kept non-null by default; withFullName or withAvatarUrl can still set null if passed it.
         */
        private String fullName = "";
        private String avatarUrl = "";

        private Builder(String userId, String socialId) {
            this.userId = userId;
            this.socialId = socialId;
        }

        public Builder withFullName(String fullName) {
            this.fullName = fullName;
            return this;
        }

        public Builder withAvatarUrl(String avatarUrl) {
            this.avatarUrl = avatarUrl;
            return this;
        }

        public MRGSUser build() {
            return new AuthUser(this);
        }
    }
}
