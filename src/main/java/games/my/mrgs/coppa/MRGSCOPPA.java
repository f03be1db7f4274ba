package games.my.mrgs.coppa;

import android.app.Activity;

import games.my.mrgs.MRGSError;
import games.my.mrgs.coppa.internal.CoppaIml;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Children's online privacy: an age check asked once before the agreement.
 */
public abstract class MRGSCOPPA {

    private static volatile MRGSCOPPA instance = null;

    /**
     * Double-checked locking: the volatile field makes the unlocked first read see a fully built
     * CoppaIml, and the lock keeps two threads from each creating one.
     */
    public static MRGSCOPPA getInstance() {
        MRGSCOPPA localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSCOPPA.class) {
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new CoppaIml();
                }
            }
        }
        return localInstance;
    }

    public abstract void setUp(String appId, String appSecret);

    /**
     * Asks the user's age unless it was answered before; the callback gets the answer or an error.
     */
    public abstract void showCoppaFlowIfNeed(Activity activity, BiConsumer<MRGSCOPPAShowResult, MRGSError> callback);
}
