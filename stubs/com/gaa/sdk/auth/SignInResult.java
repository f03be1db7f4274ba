// Stands in for ONE store's SignInResult (not served).
package com.gaa.sdk.auth;

public class SignInResult {
    private final boolean successful;

    public SignInResult(boolean successful) {
        this.successful = successful;
    }

    public boolean isSuccessful() {
        return successful;
    }
}
