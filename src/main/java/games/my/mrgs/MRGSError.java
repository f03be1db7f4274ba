/*
 * Immutable error value carrying a domain string, a numeric code and a text, with a readable
 * toString for logs.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * An error reported by the SDK: a domain, a code and a text.
 */
public class MRGSError {
    public static final String MRGS_DOMAIN = "games.my.mrgs";

    private final String domain;
    private final int errorCode;
    private final String errorText;

    public MRGSError(@NonNull String domain, int errorCode, String errorText) {
        this.domain = domain;
        this.errorCode = errorCode;
        this.errorText = errorText;
    }

    /**
     * Errors made without a domain get the SDK's own domain.
     */
    public MRGSError(int errorCode, String errorText) {
        this(MRGS_DOMAIN, errorCode, errorText);
    }

    @NonNull
    public String getDomain() {
        return domain;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorText() {
        return errorText;
    }

    @NonNull
    @Override
    public String toString() {
        // For example, code 5 with text "x" prints MRGSError{domain='games.my.mrgs', errorCode=5,
        // errorText='x'}.
        return "MRGSError{domain='" + domain + "', errorCode=" + errorCode + ", errorText='" + errorText + "'}";
    }
}
