package games.my.mrgs.analytics;

import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkListener;

import java.util.Map;

/**
 * Provides API to work with AppsFlyer Analytical System.
 *
 * <h2>User Id in MyGames.SDK and AppsFlyer</h2>
 * <p>
 * By default, MyGames.SDK uses <i>MyGames.SDK User Id</i> to identify user in AppsFlyer.
 * Use {@link #forceCustomerUserId(String)} to set your own customer user id instead.
 * </p>
 *
 * <h2>Deep Link in MyGames.SDK and AppsFlyer</h2>
 * AppsFlyer provides two ways to operate with deep link functionality:
 * <ul>
 *     <li>OneLink, which is not attached to the app. If the app is not installed in the device, user will see web landing page</li>
 *     <li>Universal link (App links), which is attached to the app.</li>
 * </ul>
 */
public abstract class MRGSAppsFlyer {

    protected static final String TAG = "MRGSAppsFlyer";
    /**
     * Cleared for good by forceCustomerUserId; nothing shown sets it back to true.
     */
    protected static boolean isMRGSUserIdEnabled = true;

    /* send event */

    public abstract void sendEvent(String eventName, String eventValue);
    public abstract void sendEvent(String eventName, Map eventValue);

    /* other */

    public abstract String getAppsFlyerId();
    public abstract void setConversionListener(MRGSAppsFlyerConversionListener listener);

    public abstract void setDeepLinkListener(DeepLinkListener deepLinkListener);

    public abstract String getCustomerUserId();
    /**
     * Sets the id straight on the AppsFlyer singleton and stops the SDK from substituting its own
     * user id from then on. Static, so it can be called before any instance exists.
     */
    public static void forceCustomerUserId(String userId) {
        isMRGSUserIdEnabled = false;
        AppsFlyerLib.getInstance().setCustomerUserId(userId);
        Log.v(TAG, "forceCustomerUserId: " + userId);
    }

    public interface MRGSAppsFlyerConversionListener {
        void onConversionDataSuccess(String conversionData);

        void onConversionDataFail(String error);

        void onAppOpenAttribution(String data);

        void onAttributionFailure(String data);
    }

}
