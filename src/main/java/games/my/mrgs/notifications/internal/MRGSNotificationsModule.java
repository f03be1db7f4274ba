/*
 * Starts the notification center during SDK init, except on the RSTORE platform. On each app start
 * it asks for notification permission and, if enabled, clears the notification tray. It also tells
 * the integration check whether notifications are in use and forwards the check's response to the
 * notification diagnostics.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSNotificationsModule extends MRGSLifecycleModule implements OnIntegrationInterceptor {
    /**
     * Defaults to true, is overwritten from params in init, and is read in onAppStart.
     */
    private boolean isClearNotificationTrayEnabled = true;

    private static final String KEY_USING_NOTIFICATIONS = "is_using_mrgs_notifications";

    @Override
    public boolean init(MRGService mrgService, @NonNull MRGServiceParams params, @Nullable Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> ignore, Map<String, JSONObject> moduleParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class);
        final Context context = MRGService.getAppContext();
        // Copied before the platform check, so it is set even when init returns false for RSTORE.
        isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled();

        // On RSTORE the notification center is not initialised here, and the isInitialized checks
        // below gate the other callbacks on that.
        if (params.getPlatform() == MRGSPlatform.RSTORE) {
            return false;
        }
        return NotificationCenterImpl.initialize(context, params, NotificationDiagnostic.class, null);
    }

    @Override
    public String getName() {
        return MRGSModules.NOTIFICATIONS.moduleName;
    }

    @Nullable
    @Override
    public String getVersion() {
        return "6.12.0";
    }

    @Nullable
    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @Nullable
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        // Both actions need an initialised notification center; clearing the tray also depends on
        // the clearNotificationTray option.
        if (NotificationCenterImpl.isInitialized()) {
            NotificationCenterImpl.requestNotificationPermissionsIfNeed();
            if (isClearNotificationTrayEnabled) {
                MRGSPushNotificationGrouping.instance(activity.getApplicationContext()).clearAll(activity);
            }
        }
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest request) {
        final boolean used = NotificationCenterImpl.isInitialized();
        // Sent as 1 or 0 rather than as a boolean.
        request.addPostParam(KEY_USING_NOTIFICATIONS, used ? 1 : 0);
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult result) {
        MRGSIntegrationCheck.getDiagnosticInfo(NotificationDiagnostic.class)
                .onIntegrationResult(result.getOriginalResponse());
    }
}
