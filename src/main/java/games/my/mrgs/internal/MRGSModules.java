/*
 * Pairs each module's public name with its class name relative to the SDK root package. fullName
 * joins the two into a loadable class name. For example, GDPR.fullName() gives
 * "games.my.mrgs.gdpr.internal.MRGSGDPRModule". Declaration order is the enum's ordinal order,
 * which values() returns.
 */
package games.my.mrgs.internal;

/**
 * Every module the SDK knows, in the order they are initialised and notified.
 */
public enum MRGSModules {
    ADVERTISING("MRGSAdvertising", "advertising.internal.MRGSAdvertisingModule"),
    ANALYTICS("MRGSAnalytics", "analytics.internal.MRGSAnalyticsModule"),
    AUTHENTICATION("MRGSAuthentication", "authentication.internal.MRGSAuthenticationModule"),
    AUTHENTICATION_FB("MRGSFacebookAuthentication", "authentication.facebook.internal.MRGSFacebookAuthenticationModule"),
    AUTHENTICATION_GOOGLE_PLAY_GAMES("MRGSGooglePlayGames", "authentication.google.play.internal.MRGSGooglePlayGameModule"),
    BILLING("MRGSBilling", "billing.MRGSBillingModule"),
    DIDOMI("MRGSDidomi", "didomi.internal.MRGSDidomiModule"),
    FIREBASE("MRGSFirebase", "firebase.internal.MRGSFirebaseModule"),
    GDPR("MRGSGDPR", "gdpr.internal.MRGSGDPRModule"),
    IRON_SOURCE("MRGSIronSource", "ironsource.internal.MRGSIronSourceModule"),
    MY_GAMES_SUPPORT("MRGSMyGamesSupport", "support.internal.MRGSMyGamesSupportModule"),
    NOTIFICATIONS("MRGSNotifications", "notifications.internal.MRGSNotificationsModule"),
    REC_SYS("MRGSRecommendations", "recsys.internal.MRGSRecommendationsModule"),
    SHOWCASE("MRGSShowcase", "showcase.internal.MRGSShowcaseModule");

    private static final String PACKAGE = "games.my.mrgs.";

    public final String moduleName;
    /**
     * Relative to PACKAGE; use fullName rather than this field for a complete class name.
     */
    private final String className;

    MRGSModules(String moduleName, String className) {
        this.moduleName = moduleName;
        this.className = className;
    }

    /**
     * @return the fully qualified name of the module's class
     */
    public String fullName() {
        // PACKAGE ends with a dot, so the class name must not start with one.
        return PACKAGE + className;
    }
}
