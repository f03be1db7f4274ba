package games.my.mrgs.internal.integration;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSReflection;

/**
 * Which outside SDKs the app links, for the integration check request ("sdks").
 */
public final class ExternalSDKVersionsInfo {
    /**
     * Each row holds the name sent to the server and a class that marks that SDK as linked.
     */
    private static final String[][] SDKS = {
            {"appsflyer", "com.appsflyer.AppsFlyerLib"},
            {"firebase", "com.google.firebase.analytics.FirebaseAnalytics"},
            {"facebook", "com.facebook.FacebookSdk"},
            {"ironsource", "com.ironsource.mediationsdk.IronSource"},
            {"google_billing", "com.android.billingclient.api.BillingClient"},
            {"google_play_games", "com.google.android.gms.games.PlayGames"},
            {"didomi", "io.didomi.sdk.Didomi"},
    };

    private static final ExternalSDKVersionsInfo instance = new ExternalSDKVersionsInfo();

    public static ExternalSDKVersionsInfo getInstance() {
        return instance;
    }

    private ExternalSDKVersionsInfo() {
    }

    /**
     * Name of each known SDK mapped to 1 when its main class is linked, 0 when not.
     */
    public MRGSMap getExternalSdkVersions() {
        MRGSMap sdks = new MRGSMap();
        for (String[] sdk : SDKS) {
            // Only presence is reported, as 1 or 0. Every call checks the classes again.
            sdks.put(sdk[0], MRGSReflection.isClassExists(sdk[1]) ? 1 : 0);
        }
        return sdks;
    }
}
