/*
 * Immutable access token built with a builder: the social id is fixed when the builder is created,
 * and the token string, expiry and scopes are optional. The builder copies the scope list it is
 * given, and the token exposes that list only as an unmodifiable view.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.authentication.MRGSAccessToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class AuthToken implements MRGSAccessToken {
    private final String socialId;
    private final String accessToken;
    private final long expirationDate;
    private final List<String> grantedScopes;

    private AuthToken(Builder builder) {
        socialId = builder.socialId;
        accessToken = builder.accessToken;
        expirationDate = builder.expirationDate;
        // Callers of getGrantedScopes cannot change the list; with no scopes set, it is an empty
        // list and not null.
        grantedScopes = Collections.unmodifiableList(builder.grantedScopes);
    }

    @NonNull
    public static Builder builder(@NonNull String socialId) {
        return new Builder(socialId);
    }

    @Override
    public String getSocialId() {
        return socialId;
    }

    @Override
    public String getAccessToken() {
        return accessToken;
    }

    @Override
    public long getExpirationDate() {
        return expirationDate;
    }

    @Override
    public List<String> getGrantedScopes() {
        return grantedScopes;
    }

    @Override
    public String toString() {
        // The token string itself is left out of this text; only the social id, expiry and scopes
        // are printed.
        return "AuthToken{socialId='" + socialId + "', expirationDate=" + expirationDate + ", grantedScopes=" + grantedScopes + '}';
    }

    public static final class Builder {
        private final String socialId;
        private String accessToken;
        private long expirationDate;
        /**
         * Starts empty, so a token built without withGrantedScopes still has a non-null scope
         * list.
         */
        private List<String> grantedScopes = new ArrayList<>();

        private Builder(String socialId) {
            this.socialId = socialId;
        }

        public Builder withAccessToken(String accessToken) {
            this.accessToken = accessToken;
            return this;
        }

        public Builder withExpirationDate(long expirationDate) {
            this.expirationDate = expirationDate;
            return this;
        }

        public Builder withGrantedScopes(List<String> grantedScopes) {
            // Copies the list, so later changes to the caller's list do not reach tokens built
            // from this builder. A null list throws here.
            this.grantedScopes = new ArrayList<>(grantedScopes);
            return this;
        }

        public MRGSAccessToken build() {
            return new AuthToken(this);
        }
    }
}
