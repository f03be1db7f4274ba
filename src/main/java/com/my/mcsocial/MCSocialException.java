package com.my.mcsocial;

/**
 * Error reported to MCSocial callbacks: a numeric code and a message.
 */
public class MCSocialException extends Exception {
    private final int mCode;

    /**
     * Codes in use: -1 for failed operations, 1 for not signed in, or a ConnectionResult error
     * code.
     */
    public MCSocialException(int code, String message) {
        super(message);
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }
}
