/*
 * Builds the MRGSError values that login and account calls report, each with a fixed code and,
 * except for API errors, a fixed message.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSError;

/**
 * The errors the authentication modules report.
 */
public final class AuthErrors {
    /**
     * Error codes callers can compare against; apiError is the only factory that takes its message
     * from the caller.
     */
    public static final int NOT_LOGGED_IN = 1;
    public static final int ACTIVITY_NOT_ATTACHED = 2;
    public static final int API_ERROR = 3;
    public static final int CANCELED = 4;

    private AuthErrors() {
    }

    @NonNull
    public static MRGSError notLoggedIn() {
        return new MRGSError(NOT_LOGGED_IN, "User is not logged in.");
    }

    @NonNull
    public static MRGSError activityNotAttached() {
        return new MRGSError(ACTIVITY_NOT_ATTACHED, "No activity attached.");
    }

    @NonNull
    public static MRGSError apiError(String message) {
        return new MRGSError(API_ERROR, message);
    }

    @NonNull
    public static MRGSError canceled() {
        return new MRGSError(CANCELED, "Canceled by user.");
    }
}
