package games.my.mrgs.didomi;

import android.app.Activity;
import android.content.Context;

import androidx.fragment.app.FragmentActivity;

import games.my.mrgs.didomi.internal.MRGSDidomiImpl;

import io.didomi.sdk.DidomiInitializeParameters;
import io.didomi.sdk.functionalinterfaces.DidomiEventListener;
import io.didomi.sdk.models.UserStatus;

/**
 * Entry point for the consent API; callers obtain the single shared implementation through
 * getInstance rather than constructing one.
 */
public abstract class MRGSDidomi {

    /**
     * Preference screens that showPreferences can open directly.
     */
    public enum Views {
        PURPOSES("purposes"),
        SENSITIVE_PERSONAL_INFORMATION("spi"),
        VENDORS("vendors");

        /**
         * The lowercase name each constant carries; keep it unchanged when renaming a constant,
         * since it is the value held for that view.
         */
        public final String originalView;
        Views(String originalView) {
            this.originalView = originalView;
        }
    }

    /**
     * Volatile so a thread reading outside the lock sees a fully constructed instance once it is
     * published.
     */
    private static volatile MRGSDidomi instance = null;

    /**
     * Double-checked lazy creation: at most one MRGSDidomiImpl is ever built, and later calls skip
     * the lock.
     */
    public static MRGSDidomi getInstance() {
        // Reading the volatile field once into a local avoids a second volatile read on the common
        // path.
        MRGSDidomi localInstance = instance;
        if (localInstance == null) {
            synchronized(MRGSDidomi.class) {
                // Re-read under the lock because another thread may have created the instance
                // while this one waited.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new MRGSDidomiImpl();
                }
            }
        }
        return localInstance;
    }

    /**
     * Returns user status metadata
     * Check your Privacy Policy to verify if this information should be collected
     */
    public abstract UserStatus getUserStatus();
    /**
     * Set listener for knowing when Didomi is loaded
     * @param listener : Didomi SDK listener
     */
    public abstract void setOnDidomiListener(MRGSDidomiListener listener);
    /**
     * Initializes the Didomi SDK
     * Important: Make sure to call this method as early as possible in your app lifecycle and before any instance of {@link Activity} is accessed.
     * @param context : Application context
     * @param apiKey  : Your Didomi API key
     */
    public abstract void setup(Context context, String apiKey);
    /**
     * Initializes the Didomi SDK
     * Important: Make sure to call this method as early as possible in your app lifecycle and before any instance of {@link Activity} is accessed.
     * @param context : Application context
     * @param initializeParameters : Didomi initializeParameters
     */
    public abstract void setup(Context context, DidomiInitializeParameters initializeParameters);
    /**
     * Shows the consent notice if it should be shown
     * @param activity : Parent activity for the notice
     */
    public abstract void showNotice(Activity activity);
    /**
     * Shows the consent notice if it should be shown
     * @param activity : Parent activity for the notice
     */
    public abstract void showNotice(FragmentActivity activity);
    /**
     * Shows the preferences view
     * @param activity : Parent activity for the preferences
     */
    public abstract void showPreferences(Activity activity);
    /**
     * Shows the preferences view
     * @param activity : Parent activity for the preferences
     */
    public abstract void showPreferences(FragmentActivity activity);
    /**
     * Shows the preferences view highlighted at a specific view
     * @param activity : Parent activity for the preferences
     * @param view : Name of the view to be highlighted
     */
    public abstract void showPreferences(FragmentActivity activity, Views view);
    /**
     * Shows the preferences view highlighted at a specific view
     * @param activity : Parent activity for the preferences
     * @param view : Name of the view to be highlighted
     */
    public abstract void showPreferences(Activity activity, Views view);
    /**
     * Returns true if advertising consent has been granted
     * @return true = consent granted / false = consent denied
     */
    public abstract boolean hasAcceptedAdvertising();
    /**
     * Returns whether the user has consented to vendor and purposes of the SDK
     * @return true = consent granted / false = consent denied
     */
    public abstract boolean hasAcceptedAgreement();
    /**
     * Returns true if consent has been granted for personalized advertising
     * @return true = consent granted / false = consent denied
     */
    public abstract boolean hasAcceptedPersonalizedAdvertising();
    /**
     * Returns whether it is needed or not to collect the UserStatus
     * @return true = should be collected / false = should not be collected
     */
    public abstract boolean shouldUserStatusBeCollected();
    /**
     * Returns whether consent is required for the user
     * @return true = consent required / false = consent not required
     */
    public abstract boolean isConsentRequired();
    /**
     * Add the provided event listener
     * @param listener : Didomi SDK event listener
     */
    public abstract void addEventListener(final DidomiEventListener listener);
    /**
     * Remove the provided event listener
     * @param listener : Didomi SDK event listener
     */
    public abstract void removeEventListener(DidomiEventListener listener);
    /**
     * Set whether the SDK should auto-reinitialize if necessary.
     * @param enabled: should SDK auto-reinitialize
     */
    public abstract void setAutoReInitialize(boolean enabled);
}
