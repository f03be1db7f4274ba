/*
 * Finds, creates and initialises every SDK module present on the classpath, then fans events out
 * to them. initModules() builds the list once through reflection, calls each module's init, and
 * remembers the first AppsFlyerProvider and MobTrackingBridge that initialise successfully.
 * Lifecycle, config, integration-check, notification and ad events each loop over the same list
 * and call only those modules that implement the matching listener interface. The list order
 * follows the declaration order of MRGSModules, so both init and dispatch run in that order.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.internal.utils.AppsFlyerUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class MRGSModulesManager implements OnIntegrationInterceptor {


    /**
     * Starts empty; it is replaced by createModules on the first successful scan and is never
     * cleared here.
     */
    private List<MRGSModule> mrgsModules = new ArrayList<>();

    private MobTrackingBridge mobTrackingBridge;
    private AppsFlyerProvider appsFlyerProvider;

    public void initModules(@NonNull MRGService mrgsInstance,
                            @NonNull MRGServiceParams mrgParams,
                            @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                            @NonNull Map<String, JSONObject> configs) {
        // Makes initModules run once. If the scan finds no module classes, the list stays empty
        // and a later call scans again.
        if (!mrgsModules.isEmpty()) {
            return;
        }
        mrgsModules = createModules();
        for (MRGSModule module : mrgsModules) {
            try {
                // A module whose init returns false or throws stays in the list and still receives
                // every later dispatched event. Only the two cached references are limited to
                // modules that initialised successfully.
                if (module.init(mrgsInstance, mrgParams, moduleParams, configs)) {
                    MRGSLog.d(String.format("Module %s (%s) was initialised", module.getName(),
                            module.getVersionString()));
                    // A later module that also implements AppsFlyerProvider or MobTrackingBridge
                    // overwrites the earlier reference, so the last match wins.
                    if (module instanceof AppsFlyerProvider) {
                        appsFlyerProvider = (AppsFlyerProvider) module;
                        MRGSLog.d("ModuleManger: AppsFlyerProvider was found");
                    }
                    if (module instanceof MobTrackingBridge) {
                        mobTrackingBridge = (MobTrackingBridge) module;
                        MRGSLog.d("MobTrackingBridge was found");
                    }
                } else {
                    MRGSLog.d("Couldn't initialise module " + module.getName() + "!!!");
                    MRGSIntegrationCheck.getInstance().setSomeSdkWasNotInitialized();
                }
            } catch (Throwable e) {
                MRGSLog.error("Couldn't initialise module " + module.getName() + " : " + e.getMessage());
                MRGSIntegrationCheck.getInstance().addProblems(module.getName(), e.getMessage());
            }
        }
    }

    @NonNull
    private List<MRGSModule> createModules() {
        List<MRGSModule> result = new ArrayList<>(MRGSModules.values().length);
        for (MRGSModules module : MRGSModules.values()) {
            String fullModuleName = module.fullName();
            if (MRGSReflection.isClassExists(fullModuleName)) {
                MRGSReflection.Instance instance = MRGSReflection.createDeclaredInstance(fullModuleName);
                if (instance.getOriginalInstance() != null) {
                    result.add((MRGSModule) instance.getOriginalInstance());
                }
            }
        }
        return result;
    }

    public MobTrackingBridge getMobTrackingBridge() {
        return mobTrackingBridge;
    }

    /**
     * Same dispatch pattern as the other event methods: loop over every module and call only those
     * implementing the listener type.
     */
    public void onAppStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStart(activity);
            }
        }
    }

    public void onStart(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStart(activity);
            }
        }
    }

    public void onStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onStop(activity);
            }
        }
    }

    public void onAppStop(@NonNull Activity activity) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSLifecycleListener) {
                ((MRGSLifecycleListener) module).onAppStop(activity);
            }
        }
    }

    public void onConfigUpdated(@NonNull MRGSConfig config) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSRemoteConfig.OnUpdateConfigListener) {
                ((MRGSRemoteConfig.OnUpdateConfigListener) module).onConfigUpdated(config);
            }
        }
    }

    public void onSetCustomerUserId(String userId) {
        // No-op when no AppsFlyerProvider module initialised.
        if (appsFlyerProvider != null) {
            appsFlyerProvider.setCustomerUserId(userId);
        }
    }

    @NonNull
    public String getAppsFlyerId(Context context) {
        String appsFlyerId;
        if (appsFlyerProvider != null) {
            appsFlyerId = appsFlyerProvider.getAppsFlyerId();
        } else {
            appsFlyerId = AppsFlyerUtils.getAppsFlyerId(context);
        }
        return appsFlyerId;
    }

    @Override
    public void onInterceptRequest(@NonNull CheckIntegrationRequest integration) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onInterceptRequest(integration);
            }
        }
    }

    @Override
    public void onIntegrationResult(@NonNull CheckIntegrationResult integrationResult) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof OnIntegrationInterceptor) {
                ((OnIntegrationInterceptor) module).onIntegrationResult(integrationResult);
            }
        }
    }

    public void onNotificationClick(MRGSMap userInfo) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof NotificationListener) {
                ((NotificationListener) module).onNotificationClicked(userInfo);
            }
        }
    }

    public AppsFlyerProvider getAppsFlyerProvider() {
        return appsFlyerProvider;
    }

    public void onAdLoaded(double revenue, String network, String adType) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdLoaded(revenue, network, adType);
            }
        }
    }

    public void onAdOpen(String adType) {
        for (MRGSModule module : mrgsModules) {
            if (module instanceof MRGSAdvertisingProvider) {
                ((MRGSAdvertisingProvider) module).onAdOpen(adType);
            }
        }
    }
}
