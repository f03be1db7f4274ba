/*
 * Looks up the AppsFlyer id through reflection, so this code builds and runs without the AppsFlyer
 * library; getAppsFlyerId returns the id, or an empty string and never null.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;

/**
 * The AppsFlyer id when the application ships the AppsFlyer SDK.
 */
public final class AppsFlyerUtils {
    private AppsFlyerUtils() {
    }

    /**
     * AppsFlyerLib.getInstance().getAppsFlyerUID(context), or "" when the SDK or the context is
     * missing.
     */
    @NonNull
    public static String getAppsFlyerId(@Nullable Context context) {
        if (context == null) {
            return "";
        }
        try {
            final Class<?> lib = Class.forName("com.appsflyer.AppsFlyerLib");
            final Object instance = lib.getMethod("getInstance").invoke(null);
            final Object id = lib.getMethod("getAppsFlyerUID", Context.class).invoke(instance, context);
            return id != null ? id.toString() : "";
        } catch (ClassNotFoundException e) {
            return "";
        } catch (Exception e) {
            MRGSLog.d("AppsFlyerUtils: couldn't read AppsFlyer id: " + e);
            return "";
        }
    }
}
