package games.my.mrgs.ccpa;

import android.content.Context;

import games.my.mrgs.MRGService;
import games.my.mrgs.ccpa.internal.MRGSCCPAImpl;

/**
 * California consumer privacy: whether the user falls under it and the "do not sell" preference
 * the user has chosen.
 */
public abstract class MRGSCCPA {

    private static volatile MRGSCCPA instance = null;

    /**
     * Double-checked locking: the volatile field lets the unlocked read see a fully built
     * instance. Only the first caller's context is used, and only its application context is kept.
     */
    public static MRGSCCPA getInstance(Context context) {
        MRGSCCPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCCPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSCCPAImpl(context.getApplicationContext());
                }
            }
        }
        return localInstance;
    }

    public static MRGSCCPA getInstance() {
        return getInstance(MRGService.getAppContext());
    }

    /**
     * 1 when the user asked not to sell personal data, 0 otherwise.
     */
    public abstract int getCcpaUserPreference();

    public abstract void setCcpaUserPreference(int preference);

    public abstract boolean isUnderCCPA();
}
