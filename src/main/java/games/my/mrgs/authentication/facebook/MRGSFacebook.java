/*
 * Public entry point for Facebook. A single lazily created instance, a FacebookWrapper, serves
 * both the authentication and the social interfaces.
 */
package games.my.mrgs.authentication.facebook;

import games.my.mrgs.authentication.MRGSAuthentication;
import games.my.mrgs.authentication.MRGSSocial;
import games.my.mrgs.authentication.facebook.internal.FacebookWrapper;

/**
 * This class is an entry point to use Facebook.
 */
public abstract class MRGSFacebook implements MRGSAuthentication, MRGSSocial {
    public static final String SOCIAL_ID = "facebook";

    private static volatile MRGSFacebook instance = null;

    /**
     * @return the singleton instance of MRGSFacebook
     */
    public static MRGSFacebook getInstance() {
        // Double-checked locking. The volatile field is read once outside the lock, then again
        // inside it, so two threads racing here create only one wrapper.
        MRGSFacebook localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSFacebook.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new FacebookWrapper();
                }
            }
        }
        return localInstance;
    }

    protected MRGSFacebook() {
    }
}
