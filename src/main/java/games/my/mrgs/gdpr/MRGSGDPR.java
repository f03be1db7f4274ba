/*
 * Public GDPR API, built as an abstract class whose single GDPR instance is created on the first
 * getInstance call using double-checked locking on a volatile field. Its members cover setup with
 * a project id and secret, and the check of whether and why the agreement must be shown. They also
 * cover showing the agreement with per-call MRGSGDPRShowParams, with the outcome sent to a
 * BiConsumer callback or an OnShowListener. The remaining members query the accepted agreement and
 * localizations and handle CCPA. Deprecated members keep the older delegate and global-setter
 * style alongside the params-based calls.
 */
package games.my.mrgs.gdpr;

import android.app.Activity;
import android.content.Context;

import java.util.List;

import games.my.mrgs.MRGSError;
import games.my.mrgs.gdpr.internal.GDPR;
import games.my.mrgs.utils.optional.BiConsumer;

/**
 * Entry point for the GDPR agreement: decides whether the agreement must be shown, shows it and
 * records the user's acceptance.
 */
public abstract class MRGSGDPR {

    /**
     * Receives the outcome of a show call.
     */
    public interface OnShowListener {
        /**
         * The result's reason can be any MRGSGDRPShowResult.Reason, not only AGREEMENT_ACCEPTED,
         * so check it before relying on the accepted agreement.
         */
        void onAgreementAccepted(MRGSGDRPShowResult result);

        void onAgreementError(MRGSError error);
    }

    /**
     * Legacy listener of the show calls.
     */
    public interface MRGSGDPRDelegate {
        /**
         * Receives only the advertising flag of the accepted agreement, not the reason or version.
         */
        void userHasAcceptedGDPR(boolean withAdvertising);

        void errorShowingAgreement();
    }

    /**
     * Legacy answer of the "should show" checks.
     */
    public interface MRGSGDPRAsyncStatus {
        void onAsyncStatus(boolean status);
    }

    /**
     * Volatile, so a thread that reads a non-null value also sees the fully built GDPR object. It
     * is written only inside the lock.
     */
    private static volatile MRGSGDPR instance = null;

    public static MRGSGDPR getInstance() {
        // Copying into a local keeps the common path to one volatile read once the instance
        // exists.
        MRGSGDPR localInstance = instance;
        if (localInstance == null) {
            synchronized (MRGSGDPR.class) {
                // Check again under the lock, because another thread may have created the instance
                // between the first check and entering this block.
                localInstance = instance;
                if (localInstance == null) {
                    instance = localInstance = new GDPR();
                }
            }
        }
        return localInstance;
    }

    public abstract void setup(Context context, String projectId, String projectSecret);

    @Deprecated
    public abstract void setPublisherUpdateFile(String fileName);

    public abstract void onlyEU(boolean value);

    @Deprecated
    public abstract void setDelegate(MRGSGDPRDelegate delegate);

    public abstract void setOnShowListener(OnShowListener listener);

    @Deprecated
    public abstract void setBackgroundColor(int red, int green, int blue);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue);

    @Deprecated
    public abstract void setBackgroundColor(float red, float green, float blue, float alpha);

    @Deprecated
    public abstract void setUseWebViewForExternalLinks(boolean value);

    @Deprecated
    public abstract void withAdvertising(boolean value);

    @Deprecated
    public abstract void enableAutomaticCOPPAFlow(String appId, String appSecret);

    @Deprecated
    public abstract int getAgreementTime(Context context);

    @Deprecated
    public abstract int getAgreedVersion(Context context);

    public abstract MRGSGDPRAcceptedAgreement getAcceptedAgreement(Context context);

    @Deprecated
    public abstract void setLocalizationLanguage(String language);

    @Deprecated
    public abstract List<String> getSupportedLocalizations(Context context);

    public abstract List<MRGSGDPRLocalization> getLocalizations(Context context);

    public abstract void openLinkInWebView(Context context, String title, String url);

    @Deprecated
    public abstract void checkIfUserGetsUnderGDPR(Activity activity, String projectId, MRGSGDPRAsyncStatus callback);

    @Deprecated
    public abstract void shouldShowGDPR(Activity activity, String appId, boolean isEUOnly, MRGSGDPRAsyncStatus callback);

    /**
     * The callback gets both the reason and the server's current agreement, so one call is enough
     * to decide which file to show.
     */
    public abstract void shouldShowAgreement(Activity activity, BiConsumer<MRGSGDPRShowReason, MRGSGDPRAgreement> callback);

    @Deprecated
    public abstract void showDefaultAgreementAtActivity(Activity activity, String appId);

    @Deprecated
    public abstract void showAgreementAtActivity(Activity activity, String appId, String filePath);

    public abstract void showAgreement(Activity activity);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params);

    /**
     * The same outcome as OnShowListener, delivered to this call's callback as either a result or
     * an error.
     */
    public abstract void showAgreement(Activity activity, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    public abstract void showAgreement(Activity activity, MRGSGDPRShowParams params, BiConsumer<MRGSGDRPShowResult, MRGSError> callback);

    @Deprecated
    public abstract void setUserHasAcceptedAgreement(Context context, boolean advertising, boolean fromDialog, String appId);

    public abstract void onAgreementAccepted(Context context, boolean withAdvertising);

    public abstract boolean shouldShowCCPAButton(Activity activity);

    public abstract int getCurrentCCPAUserPreference(Activity activity);

    public abstract void setUserChangedCCPAPreferences(Activity activity, int preference);

    public abstract void resetModule(Context context);
}
