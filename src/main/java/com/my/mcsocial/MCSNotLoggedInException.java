package com.my.mcsocial;

/**
 * The player is not signed in to Google Play Games.
 */
public class MCSNotLoggedInException extends MCSocialException {
    public MCSNotLoggedInException() {
        // Every not-signed-in error uses code 1.
        super(1, "Not logged in");
    }
}
