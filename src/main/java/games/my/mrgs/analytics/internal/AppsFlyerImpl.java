/*
 * Adapts the AppsFlyer SDK to the MRGSAppsFlyer API. init stores the context and the params,
 * configures and starts the SDK, and then sets the customer user id from either the device id or
 * the current MRGS user. Later calls treat null params as not initialized: events are dropped, the
 * forwarding flags read false and user-id updates are ignored. Conversion and attribution
 * callbacks go through a listener field that may be set before or after init.
 */
package games.my.mrgs.analytics.internal;

import android.content.Context;

import com.appsflyer.AFInAppEventParameterName;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.AppsFlyerProperties;
import com.appsflyer.attribution.AppsFlyerRequestListener;
import com.appsflyer.deeplink.DeepLinkListener;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * MRGSAppsFlyer on the AppsFlyer SDK. Until init succeeds params are null: nothing is forwarded.
 */
public final class AppsFlyerImpl extends MRGSAppsFlyer {

    private Context context;
    private MRGSAppsFlyerParams params;
    /**
     * volatile makes a listener set on one thread visible to SDK callbacks running on another.
     */
    private volatile MRGSAppsFlyerConversionListener conversionListener;

    boolean init(Context context, MRGServiceParams serviceParams, MRGSAppsFlyerParams params) {
        this.context = context;
        this.params = params.copy();
        AppsFlyerLib appsFlyer = AppsFlyerLib.getInstance();
        // Debug logging is on if either the AppsFlyer params or the service params ask for it.
        appsFlyer.setDebugLog(params.isDebuggable() || serviceParams.isDebuggable());
        if (MRGSStringUtils.isNotEmpty(params.getAppInviteOneLink())) {
            appsFlyer.setAppInviteOneLink(params.getAppInviteOneLink());
        }
        // applyCustomerUserId reads the same flag to choose between setCustomerIdAndLogSession and
        // setCustomerUserId.
        appsFlyer.waitForCustomerUserId(params.getWaitForCustomerUserIdEnabled());
        appsFlyer.init(params.getDevKey(), new ConversionListener(), context);
        if (params.shouldUseDeviceIdAsUserId()) {
            // The device id comes back through a callback and goes straight to
            // applyCustomerUserId. This bypasses setCustomerUserId, whose check would reject it in
            // device-id mode.
            MRGSDevice.getInstance().getOpenUDID(this::applyCustomerUserId);
        } else if (MRGSUsers.getInstance().getCurrentUserId() != null) {
            setCustomerUserId(MRGSUsers.getInstance().getCurrentUserId());
        }
        MRGSLog.d("MRGSAppsFlyer initialized with " + params);
        // Always true once reached, so AnalyticsImpl counts every init that has params as
        // initialized.
        return true;
    }

    boolean isForwardPaymentsEnabled() {
        return params != null && params.isForwardPaymentsEnabled();
    }

    boolean isForwardMetricsEnabled() {
        return params != null && params.isForwardMetricsEnabled();
    }

    /**
     * The MRGS user id; ignored once the game forced its own id or the device id is used.
     */
    void setCustomerUserId(String userId) {
        // isMRGSUserIdEnabled comes from MRGSAppsFlyer. Null params mean init hasn't run yet.
        if (params == null || !isMRGSUserIdEnabled || params.shouldUseDeviceIdAsUserId()) {
            return;
        }
        applyCustomerUserId(userId);
    }

    private void applyCustomerUserId(String userId) {
        // Needs params to be non-null; both callers reach it only after init has stored them.
        if (params.getWaitForCustomerUserIdEnabled()) {
            AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userId, context);
        } else {
            AppsFlyerLib.getInstance().setCustomerUserId(userId);
        }
    }

    @Override
    public void sendEvent(String eventName, String eventValue) {
        Map<String, Object> values = new HashMap<>();
        // The single string value is wrapped under AppsFlyer's content parameter.
        values.put(AFInAppEventParameterName.CONTENT, eventValue);
        logEvent(eventName, values);
    }

    @Override
    public void sendEvent(String eventName, Map eventValue) {
        Map<String, Object> values = new HashMap<>();
        if (eventValue != null) {
            // Keys of any type are turned into strings with String.valueOf, so a null key becomes
            // "null".
            for (Object key : eventValue.keySet()) {
                values.put(String.valueOf(key), eventValue.get(key));
            }
        }
        logEvent(eventName, values);
    }

    void logEvent(final String eventName, Map<String, Object> values) {
        // Null or empty event names are also dropped, with the same not-initialized message.
        if (params == null || MRGSStringUtils.isEmpty(eventName)) {
            MRGSLog.d("MRGSAppsFlyer couldn't send event " + eventName + ": AppsFlyer is not initialized");
            return;
        }
        MRGSLog.d("MRGSAppsFlyer send event " + eventName + " " + values);
        // The delivery result is only logged; callers get no feedback.
        AppsFlyerLib.getInstance().logEvent(context, eventName, values, new AppsFlyerRequestListener() {
            @Override
            public void onSuccess() {
                MRGSLog.d("MRGSAppsFlyer event " + eventName + " sent");
            }

            @Override
            public void onError(int code, String error) {
                MRGSLog.d("MRGSAppsFlyer event " + eventName + " failed: " + code + " " + error);
            }
        });
    }

    @Override
    public String getAppsFlyerId() {
        // Null until init, since init is the only place the context is set.
        return context == null ? null : AppsFlyerLib.getInstance().getAppsFlyerUID(context);
    }

    @Override
    public String getCustomerUserId() {
        // Read from the SDK's properties, so it returns whichever id was set last, by either path.
        return AppsFlyerProperties.getInstance().getString(AppsFlyerProperties.APP_USER_ID);
    }

    @Override
    public void setConversionListener(MRGSAppsFlyerConversionListener listener) {
        conversionListener = listener;
    }

    @Override
    public void setDeepLinkListener(DeepLinkListener deepLinkListener) {
        // Before init params are null and the subscription still goes through. After init it is
        // skipped only when unified deep linking is off.
        if (params != null && !params.isUnifiedDeepLinkingEnabled()) {
            MRGSLog.d("MRGSAppsFlyer unified deep linking is disabled, deep links come with onAppOpenAttribution");
            return;
        }
        AppsFlyerLib.getInstance().subscribeForDeepLink(deepLinkListener);
    }

    /**
     * Hands AppsFlyer's attribution data to the game's listener as JSON text.
     */
    private final class ConversionListener implements AppsFlyerConversionListener {
        @Override
        public void onConversionDataSuccess(Map<String, Object> data) {
            // Reading the field once into a local keeps the null check and the call on the same
            // listener even if another thread replaces it in between.
            MRGSAppsFlyerConversionListener listener = conversionListener;
            if (listener != null) {
                // The attribution map is converted with JSONObject and passed on as a string.
                listener.onConversionDataSuccess(new JSONObject(data).toString());
            }
        }

        @Override
        public void onConversionDataFail(String error) {
            MRGSAppsFlyerConversionListener listener = conversionListener;
            if (listener != null) {
                listener.onConversionDataFail(error);
            }
        }

        @Override
        public void onAppOpenAttribution(Map<String, String> data) {
            MRGSAppsFlyerConversionListener listener = conversionListener;
            if (listener != null) {
                listener.onAppOpenAttribution(new JSONObject(data).toString());
            }
        }

        @Override
        public void onAttributionFailure(String error) {
            MRGSAppsFlyerConversionListener listener = conversionListener;
            if (listener != null) {
                listener.onAttributionFailure(error);
            }
        }
    }
}
