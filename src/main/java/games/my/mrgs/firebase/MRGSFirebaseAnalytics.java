package games.my.mrgs.firebase;

import android.os.Bundle;

import games.my.mrgs.firebase.internal.FirebaseAnalyticsImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

/**
 * Public analytics facade; the single implementation is created lazily in getInstance.
 */
public abstract class MRGSFirebaseAnalytics {

    protected static String TAG = "MRGSFirebaseAnalytics";

    /**
     * Volatile so the double-checked read outside the lock never sees a partly built object.
     */
    private static volatile MRGSFirebaseAnalytics instance = null;

    /**
     * The assignment inside each condition reads the volatile field once per check; the second
     * check under the lock stops a duplicate instance.
     */
    public static MRGSFirebaseAnalytics getInstance() {
        MRGSFirebaseAnalytics localInstance;
        if((localInstance = instance) == null) {
            synchronized (MRGSFirebaseAnalytics.class) {
                if ((localInstance = instance) == null) {
                    instance = localInstance = new FirebaseAnalyticsImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * Set user property value for future events
     * @param name name of the property
     * @param value value of the property
     */
    abstract public void setUserProperty(String name, String value);

    /**
     * Send custom user event with parameters
     *
     * @param key - event name
     * @param parameters - custom parameters. Supported type: String, Integer, Float, Bool
     */
    abstract public void sendEvent(String key, Map<String, Object> parameters);
    /**
     * Send custom user event with parameters
     *
     * @param key - event name
     * @param parameters - custom parameters
     */
    abstract public void sendEvent(String key, Bundle parameters);

    /**
     * Hands the identifier to the callback asynchronously; an empty string means the lookup
     * failed.
     */
    abstract public void getAppInstanceId(Consumer<String> callback);
}
