/*
 * Starts the SDK core once and then relays app lifecycle events, network replies and module calls
 * for the rest of the process. A static service call checks its input, then serviceInternal stores
 * the settings and sets up identifiers, modules, a main-thread handler, crash reporting, the
 * transfer managers and remote config in that order, and only then marks the core initialized.
 * Lifecycle callbacks from LifecycleWatcher start and end sessions and resume or pause the
 * transfer managers. Replies come back through uploadFinished and uploadFailed, which route them
 * by action name to delegates registered per action and pass server data to the app's delegate on
 * the main thread. The object is the singleton from getInstance, so static and instance methods
 * share its state.
 */
package games.my.mrgs.internal;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSBroadcastReceiver;
import games.my.mrgs.MRGSCrashReports;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSMetrics;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSServerData;
import games.my.mrgs.MRGSServerData.MRGSServerDataDelegate;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSTransferManager.MRGSTransferManagerDelegate;
import games.my.mrgs.internal.appsflyer.AppsFlyerProvider;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.config.RemoteConfigImpl;
import games.my.mrgs.internal.diagnostics.SelfDiagnostics;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.internal.integration.IntegrationCheckResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.lifecycle.ActivityLifecycleWatcher;
import games.my.mrgs.internal.lifecycle.LifecycleWatcher;
import games.my.mrgs.internal.logger.MRGSFileLogger;
import games.my.mrgs.internal.logger.MRGSLogger;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.MRGSThreadUtil;
import games.my.mrgs.utils.optional.Consumer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Service init class
 */
public final class MRGServiceImpl extends MRGService implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener {

    /**
     * Package whose string resources trackSource reads a source mark from, looking up a string
     * named after this app's own package.
     */
    private static final String SOURCE_APP_PACKAGE_NAME = "com.my.games.vendorapp";

    /**
     * Values put in Message.arg1 by uploadFinished; the handler callback dispatches on them to the
     * two server-data delegate methods.
     */
    private static final int HANDLER_TYPE_SERVER_DATA = 1000;
    private static final int HANDLER_TYPE_SERVER_PROMOBANNER = 1001;

    /**
     * Shared host holder: setHost writes to it and getHost hands out the same object.
     */
    private final MRGSHostImpl mHost = new MRGSHostImpl();
    private final MRGSModulesManager moduleManager = new MRGSModulesManager();
    /**
     * A plain ArrayList; every read and write synchronizes on the list itself.
     */
    private final List<OnActivityResultListener> resultListeners = new ArrayList<>();
    /**
     * Keyed by the action name of a request or reply; each value is a CopyOnWriteArrayList, so
     * removing a delegate never disturbs a pass that is already iterating.
     */
    private final Map<String, List<MRGSTransferManagerDelegate>> transferManagerDelegates = new ConcurrentHashMap<>();

    private Context context;

    private MRGSLogger logger;
    private ServerTimeManager serverTimeManager;
    private Handler handler = null;

    /**
     * initCalled is set at the very start of serviceInternal, while isInitialized is set only
     * after remote config starts; if setup throws in between, initCalled stays true and
     * isInitialized stays false, so later service calls are refused.
     */
    private boolean initCalled = false;
    private boolean isInitialized = false;
    /**
     * Taken from the params, and also switched on later by a server reply whose isTest is "1"; a
     * reply never switches it back off.
     */
    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;
    private String utmSource = null;

    /**
     * True only until the first start that registerApplication does not treat as new; that start
     * reports 3 and later ones report 2.
     */
    private final AtomicBoolean isCleanStart = new AtomicBoolean(true);

    private MRGSServerData.MRGSServerDataDelegate serverDataDelegate = null;

    /**
     * Keeps the application context rather than an Activity, so the long-lived singleton does not
     * hold a screen; a null argument is logged and the previous context is kept.
     */
    public static void setAppContext(Context context) {
        if (context == null) {
            MRGSLog.error("setAppContext value is null!!!");
            return;
        }

        final MRGServiceImpl core = (MRGServiceImpl) getInstance();
        if(context instanceof Application) {
            core.context = context;
        } else {
            core.context = context.getApplicationContext();
        }
    }

    /**
     * Reads options from the xml only before the first start, then hands them to the params
     * overload with an empty module list, so modules are set up from what settings read from the
     * xml.
     */
    public static synchronized void service(Context context, String appId, String appSecret,
            MRGSServerDataDelegate delegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");

        final MRGSSettings settings = MRGSSettings.getDefault();
        // Without a readable MRGService.xml this throws instead of starting with partial options.
        // Once started, the xml is not read again: the running options stay and the call below is
        // refused.
        if (!((MRGServiceImpl) getInstance()).initCalled && !settings.readXmlConfig(context, appId, appSecret)) {
            throw new IllegalArgumentException("Couldn't read MRGService.xml config! \n"
                    + "Make sure you put your xml config in root assets folder "
                    + "or use MRGService.service(Context, MRGServiceParams, List<MRGSModuleParams>, MRGSServerDataDelegate); "
                    + "to initialise MRGService through code. \n"
                    + "Learn more: https://mrgs.my.games/Doc/ru/install/android/#2-");
        }

        final MRGServiceParams options = settings.getOptions();
        service(context, options, Collections.emptyList(), delegate);
    }

    /**
     * Synchronized on the class, and serviceInternal also locks the instance, so concurrent first
     * calls run one after another and the second one reaches the initCalled guard.
     */
    public static synchronized void service(Context context, MRGServiceParams params, List<MRGSModuleParams> modules,
                                            MRGSServerDataDelegate delegate) {
        Preconditions.checkNotNull(context, "context cannot be null");
        Preconditions.checkNotNull(params, "MRGServiceParams cannot be null");
        final MRGServiceImpl core = (MRGServiceImpl) getInstance();
        core.serviceInternal(context, params, modules, delegate);
    }

    @Override
    public void setHost(String host) {
        mHost.setHost(host);
    }

    private synchronized void serviceInternal(Context context, MRGServiceParams params, List<MRGSModuleParams> modules, MRGSServerDataDelegate delegate) {
        if (initCalled) {
            MRGSLog.warning("MRGService initialization method was called more than once!");
            MRGSIntegrationCheck.getInstance().initializationMethodCalledMoreThanOnce();
            return;
        }

        // Set before any setup step, so a repeated or re-entrant call returns at the guard even if
        // this run later throws.
        initCalled = true;
        SelfDiagnostics.core.onCoreInitializationCalled();
        final long initStartMillis = System.currentTimeMillis();
        MRGSLog.function();
        MRGSIntegrationCheck.getInstance().setApplicationId(context.getPackageName());
        MRGSIntegrationCheck.getInstance().mrgsStartedInitialization();

        MRGSLog.d(String.format("MRGS Initialization (%s:%s)",
                "6.12.0", 11392));
        // Overwrites any context given earlier through setAppContext.
        this.context = context.getApplicationContext();

        // Load listeners
        serverDataDelegate = delegate;

        // The file logger is built first and registered on MRGSLogImpl, so log output from the
        // later steps goes through it.
        logger = MRGSFileLogger.newInstance(context);
        serverTimeManager = ServerTimeManager.getInstance(context);

        MRGSLogImpl.getInstance().setLogger(logger);

        // App Id, App Secret
        final MRGSApplicationImpl mrServiceApplication = (MRGSApplicationImpl) MRGSApplication.getInstance();
        mrServiceApplication.setAppId(params.getAppId());
        mrServiceApplication.setAppSecret(params.getAppSecret());

        MRGSSettings settings = MRGSSettings.getDefault();
        // Options and module params are stored and saved before anything reads them; moduleManager
        // below reads its options and module params back from settings.
        settings.setOptions(params.copy());
        settings.setExtSdkOptions(modules);
        settings.saveSettings(this.context);

        // Must run before trackSource, which reads utmSource set here.
        updateOptions(params);

        final MRGSPlatform platform = params.getPlatform();
        final boolean anonymizationEnabled = params.isUserAnonymizationEnabled();
        // The anonymization flag reaches DeviceUtils and both id wrappers before OpenUDID and the
        // modules are set up, so identifiers read afterwards follow it.
        DeviceUtils.isAnonymizationEnabled = anonymizationEnabled;
        AdvertisingIdClientWrapper.init(platform, anonymizationEnabled);
        VendorIdClientWrapper.init(platform, anonymizationEnabled);

        // Device
        OpenUDID.getInstance().setPlatform(platform);
        OpenUDID.getInstance().setAnonymizationEnabled(anonymizationEnabled);

        final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extSdkOptions = settings.getExtSdkOptions();
        final Map<String, JSONObject> xmlParams = settings.getXmlParams();
        moduleManager.initModules(this, settings.getOptions(), extSdkOptions, xmlParams);

        // The handler must exist before any reply reaches uploadFinished, so it is created before
        // the transfer managers start.
        initHandler();

        // Subscribe on a uncaughtExceptionHandler
        MRGSCrashReports.subscribe(Thread.currentThread());
        MRGSLog.d("initialization MRGService!");

        // A version mismatch throws here after initCalled is already true, so a retry in the same
        // process returns at the guard.
        checkMRGServiceDependencies();
        MRGSTransferManager.run(logger, this);

        TransferManager.run(this);

        trackSource(context);

        // Server data is enabled only when the caller gave a delegate; without one uploadFinished
        // just logs the missing delegate.
        if(delegate != null) {
            MRGSServerData.getInstance().enable();
        }

        subscribeOnLifecycle();

        //Remote config initialization
        RemoteConfigImpl remoteConfig = (RemoteConfigImpl) MRGSRemoteConfig.getInstance();
        // Remote config learns whether a mob tracking bridge module is present, is registered for
        // replies whose action is "config", and only then requests its first update.
        remoteConfig.setMobTrackingEnabled(getMobTrackingBridge() != null);
        remoteConfig.addOnUpdateConfigListener(this);
        registerTransferManagerDelegate("config", remoteConfig);
        remoteConfig.updateConfig();

        // checkIntegration refuses to run until this point is reached.
        isInitialized = true;
        MRGSIntegrationCheck.getInstance().mrgsInitialized();
        SelfDiagnostics.core.onCoreInitializationFinished();

        //track automatic payments
        InAppPurchaseTracker.getInstance().initializeBillingWrapper(context, settings.getOptions().isAutomaticPaymentTracking());

        MRGSLog.d("[TIMING] MRGS.service() took " + (System.currentTimeMillis() - initStartMillis) + " ms");
    }

    /**
     * Copies the per-run flags out of the params; reflection helpers throw exceptions exactly when
     * the app is debuggable.
     */
    private void updateOptions(MRGServiceParams options) {
        MRGSLog.function();

        this.isDebuggable = options.isDebuggable();
        this.isCrashReportEnabled = options.isCrashReportEnabled();
        this.isTestDevice = options.isTestDevice();
        this.utmSource = options.getUtmSource();

        MRGSReflection.THROW_EXCEPTIONS = this.isDebuggable;
    }

    /**
     * The callback runs on the main looper and handles a message only when arg1 is one of the two
     * types and obj is an MRGSMap; for example arg1 1000 with a map calls
     * loadServerDataDidFinished with it. Anything else returns false and is left to the Handler's
     * default handling.
     */
    private void initHandler() {
        Handler.Callback handlerCallback = new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                if (msg.arg1 == HANDLER_TYPE_SERVER_DATA && msg.obj != null && msg.obj instanceof MRGSMap) {
                    MRGSMap serverData = (MRGSMap) msg.obj;
                    serverDataDelegate.loadServerDataDidFinished(serverData);
                    return true;
                } else if (msg.arg1 == HANDLER_TYPE_SERVER_PROMOBANNER && msg.obj != null && msg.obj instanceof MRGSMap) {
                    MRGSMap promoBanners = (MRGSMap) msg.obj;
                    serverDataDelegate.loadPromoBannersDidFinished(promoBanners);
                    return true;
                }
                return false;
            }
        };

        handler = new Handler(Looper.getMainLooper(), handlerCallback);
    }

    /**
     * Compares the dependencies artifact against the version string this class carries; any
     * mismatch stops initialization with a RuntimeException.
     */
    private void checkMRGServiceDependencies() {
        // we will check if MRGServiceDependencies have the same version
        if (!MRGSDependenciesChecker.hasSameVersion("6.12.0")) {
            throw new RuntimeException("MRGService and MRGServiceDependencies have different version!!!");
        }
    }

    /**
     * Track source app
     */
    private void trackSource(Context context) {
        // MRGSIsSourceSent is stored by uploadFinished after a successful vendor Tracking reply,
        // so once the server confirms, the mark is never sent again.
        if (MRGS.getUserDefaults("MRGSIsSourceSent", false)) {
            return;
        }
        String sourceMark = null;
        // A utm source from the params wins; only without one is the vendor app consulted.
        if (MRGSStringUtils.isNotEmpty(utmSource)) {
            sourceMark = utmSource;
        } else {
            // Read source mark from vendor app.
            try {
                final Context sourceAppContext = context.createPackageContext(SOURCE_APP_PACKAGE_NAME, Context.CONTEXT_RESTRICTED);
                // getIdentifier returns 0 when the vendor app has no string named after this
                // package, and then no mark is sent.
                int stringResId = sourceAppContext.getResources().getIdentifier(context.getPackageName(), "string", sourceAppContext.getPackageName());

                if (stringResId > 0) {
                    sourceMark = sourceAppContext.getResources().getString(stringResId);
                }
            } catch (PackageManager.NameNotFoundException e) {
                final String message = String.format("Could not find source app %s", SOURCE_APP_PACKAGE_NAME);
                MRGSLog.d(message);
            }
        }

        // The request asks for action Tracking with the mark under tracking.utm_source; VENDOR
        // true lets uploadFinished tell this reply apart from a referrer reply.
        if (sourceMark != null && sourceMark.length() > 0) {
            MRGSMap sourceMarkRequest = new MRGSMap();

            MRGSMap getData = new MRGSMap("action", "Tracking");
            sourceMarkRequest.put("GET", getData);

            MRGSMap postData = new MRGSMap("tracking", new MRGSMap("utm_source", sourceMark));
            sourceMarkRequest.put("POST", postData);

            MRGSMap sendingParams = new MRGSMap("SEND_NOW", true).addObject("VENDOR", true);
            sourceMarkRequest.put("SENDING_PARAMS", sendingParams);

            MRGSTransferManager.addToSendingBuffer(sourceMarkRequest);

            // Save the source mark.
            MRGS.setUserDefaults("MRGSUtmSource", sourceMark);

            MRGSBroadcastReceiver.onVendorReceive(context, sourceMark);
        }
    }

    private void subscribeOnLifecycle() {
        SelfDiagnostics.core.onSubscribeOnLifecycleCalled();
        // Each of the four callbacks is forwarded unchanged to the private handler of the same
        // name below.
        LifecycleWatcher.getInstance().setOnLifecycleListener(new LifecycleWatcher.OnLifecycleListener() {
            @Override
            public void onApplicationStarted(Activity activity) {
                MRGServiceImpl.this.onApplicationStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
                MRGServiceImpl.this.onActivityResumed(activity);
            }

            @Override
            public void onActivityPaused(Activity activity) {
                MRGServiceImpl.this.onActivityPaused(activity);
            }

            @Override
            public void onApplicationStopped(Activity activity) {
                MRGServiceImpl.this.onApplicationStopped(activity);
            }
        });
    }

    private void onApplicationStarted(Activity activity) {
        MRGSLog.d("App is starting");

        SelfDiagnostics.core.onAppStartCalled();
        MRGSLog.d("MRGService#onApplicationStarted called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStartCalled();
        final long startMillis = System.currentTimeMillis();
        // Transfers resume before the session starts, so data that the session start or modules
        // queue is not held behind a paused manager.
        MRGSTransferManager.onResume();
        TransferManager.onResume();

        final MRGSApplicationImpl application = (MRGSApplicationImpl) MRGSApplication.getInstance();
        application.startSession();
        moduleManager.onAppStart(activity);

        // Registration runs off the calling thread; the metric's last argument is 1 when
        // registerApplication returns true, 3 for the first start where it returns false, and 2
        // for later ones. Example: a fresh process whose registration returns false reports 3, and
        // the next such start reports 2.
        MRGSThreadUtil.invokeInBackground(() -> {
            if (application.registerApplication()) {
                // in case we're just started
                MRGSMetrics.addMetric(-1, 1, 0, 1);
            } else {
                // process was paused or killed
                if (isCleanStart.compareAndSet(true, false)) {
                    MRGSMetrics.addMetric(-1, 1, 0, 3);
                } else {
                    MRGSMetrics.addMetric(-1, 1, 0, 2);
                }
            }
        });
        final long millis = System.currentTimeMillis() - startMillis;
        MRGSLog.d("[TIMING] MRGService#onApplicationStarted took " + millis + "ms");
    }

    private void onActivityResumed(Activity activity) {
        SelfDiagnostics.core.onActivityResumeCalled();
        MRGSLog.d("MRGService#onActivityResumed called: " + activity.getClass().getName());
        final long startMillis = System.currentTimeMillis();
        moduleManager.onStart(activity);
        final long millis = System.currentTimeMillis() - startMillis;
        MRGSLog.d("[TIMING] MRGService#onActivityResumed took " + millis + "ms");
    }

    private void onActivityPaused(Activity activity) {
        MRGSLog.d("MRGService#onActivityPaused called: " + activity.getClass().getName());
        final long startMillis = System.currentTimeMillis();
        // Purchases are checked on every pause, before modules receive onStop.
        InAppPurchaseTracker.getInstance().trackPurchasesIfAvailable(activity);
        moduleManager.onStop(activity);
        final long millis = System.currentTimeMillis() - startMillis;
        MRGSLog.d("[TIMING] MRGService#onActivityPaused took " + millis + "ms");
    }

    private void onApplicationStopped(Activity activity) {
        MRGSLog.d("App is closing");
        MRGSLog.d("MRGService#onApplicationStopped called: " + activity.getClass().getName());
        MRGSIntegrationCheck.getInstance().onStopCalled();
        final long startMillis = System.currentTimeMillis();
        ((DeviceImpl)MRGSDevice.getInstance()).updateHwMemoryUse();
        MRGSApplicationImpl application = (MRGSApplicationImpl)MRGSApplication.getInstance();
        application.endSession();
        moduleManager.onAppStop(activity);
        MRGSTransferManager.onPause();
        TransferManager.onPause();
        final long millis = System.currentTimeMillis() - startMillis;
        MRGSLog.d("[TIMING] MRGService#onApplicationStopped took " + millis + "ms");
    }

    public Context getContext() {
        return context;
    }

    public MRGSHost getHost() {
        return mHost;
    }

    @Override
    public boolean isInitialized() {
        return isInitialized;
    }

    @Override
    public boolean isDebuggable() {
        return isDebuggable;
    }

    @Override
    public boolean isTestDevice() {
        return isTestDevice;
    }

    @Override
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    @Override
    public int getServerTime() {
        // The server time is truncated to int; 0 is returned until serviceInternal has created the
        // manager.
        return serverTimeManager != null ? (int) serverTimeManager.getServerTime() : 0;
    }

    @SuppressWarnings("unused")
    @Override
    public Activity getCurrentActivity() {
        return ActivityLifecycleWatcher.getInstance().getCurrentActivity();
    }

    @Override
    public boolean isAppActive() {
        return ActivityLifecycleWatcher.getInstance().isApplicationActive();
    }

    @Override
    public void checkIntegration() {
        checkIntegration(null);
    }

    @Override
    public void checkIntegration(Consumer<MRGSIntegrationCheckResult> callback) {
        // Before initialization the callback, if one was given, receives a FAILED result instead
        // of a check; a null callback is allowed in both paths.
        if (!isInitialized) {
            MRGSLog.error("MRGService#checkIntegration failed: MRGService wasn't initialised");

            if (callback != null) {
                callback.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.FAILED, "MRGService wasn't initialised"));
            }

            return;
        }

        final MRGSSettings settings = MRGSSettings.getDefault();
        final MRGServiceParams options = settings.getOptions();
        MRGSIntegrationCheck.getInstance().checkIntegration(options, moduleManager, callback);
    }

    /**
     * Creates the list for a new action on first use and ignores a delegate already present; the
     * put stores the same list again for an existing key.
     */
    public synchronized void registerTransferManagerDelegate(String urlPostfix, MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(urlPostfix);
        if (delegates == null) {
            delegates = new CopyOnWriteArrayList<>();
        }
        if (!delegates.contains(delegate)) {
            delegates.add(delegate);
        }
        transferManagerDelegates.put(urlPostfix, delegates);
    }

    /**
     * An unknown action is a no-op, and a list left empty stays in the map.
     */
    public synchronized void unregisterTransferManagerDelegate(String urlPostfix, MRGSTransferManagerDelegate delegate) {
        List<MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(urlPostfix);
        if (delegates == null) {
            return;
        }
        delegates.remove(delegate);
    }

    @Override
    public void uploadFinished(String loadData, MRGSMap params) {
        MRGSLog.function();

        MRGSLog.d("loadData = " + loadData);
        MRGSMap data = MRGSJson.mapWithString(loadData);
        if (data == null || data.valueForKey("action") == null) {
            return;
        }

        // isTest "1" turns debuggable on and enables log sending; any other value disables log
        // sending but leaves debuggable as it was.
        if (data.containsKey("isTest")) {
            final String isTest = (String) data.get("isTest");
            isDebuggable = isDebuggable || "1".equals(isTest);

            if(logger != null) {
                logger.setSendingEnabled("1".equals(isTest));
            }
        }

        String action = data.valueForKey("action").toString();

        callUploadFinishedOnDelegates(loadData, params, action);

        // currentTime is parsed as a long and stored as the new server time.
        if (data.containsKey("currentTime")) {
            long serverTime = Long.parseLong(data.valueForKey("currentTime").toString());
            serverTimeManager.setServerTime(serverTime);
        }

        // After an OK Tracking reply, VENDOR true in the sending params marks the source as sent;
        // any other Tracking reply, such as the one from checkReferrer, clears the referral params
        // and sets MRGSIsRefferChecked.
        if (action.equals("Tracking")) {
            if (data.containsKey("response") && data.get("response").equals("OK")) {
                Object isVendorSent = params.getFromPath("SENDING_PARAMS", "VENDOR");
                if (isVendorSent != null ? (Boolean) isVendorSent : false) {
                    MRGS.setUserDefaults("MRGSIsSourceSent", true);
                } else {
                    MRGSBroadcastReceiver.removeReferralParams();
                    MRGS.setUserDefaults("MRGSIsRefferChecked", true);
                }
            }
        }

        // A reply with errorText is only logged, so a failed ServerData or PromoBanners reply
        // reaches the delegates above but never the app's server-data delegate.
        Object errorText = data.valueForKey("errorText");
        if (errorText != null) {
            String error = errorText.toString();
            MRGSLog.d("action = " + action);
            MRGSLog.d("errorText = " + error);
        } else if (action.equals("ServerData")) {
            if (data != null) {
                MRGSMap response = (MRGSMap) data.valueForKey("response");
                if (response != null) {
                    MRGSMap client = (MRGSMap) response.valueForKey("client");
                    if (serverDataDelegate != null) {
                        if (client != null) {
                            Message message = new Message();
                            message.arg1 = HANDLER_TYPE_SERVER_DATA;
                            message.obj = client;
                            handler.sendMessage(message);
                        }
                    } else {
                        MRGSLog.error("_loadDelegate is null");
                    }
                }
            }
        } else if (action.equals("PromoBanners")) {
            if (serverDataDelegate != null) {
                MRGSMap response = (MRGSMap) data.valueForKey("response");
                MRGSMap client = response != null ? (MRGSMap) response.valueForKey("client") : null;
                if (client != null) {
                    Message message = new Message();
                    message.arg1 = HANDLER_TYPE_SERVER_PROMOBANNER;
                    message.obj = client;
                    handler.sendMessage(message);
                }
            } else {
                MRGSLog.error("_loadDelegate is null");
            }
        }
    }

    private void callUploadFinishedOnDelegates(String loadData, MRGSMap params, String action) {
        // Iterates a snapshot, so a delegate may register or unregister during its callback
        // without changing this pass.
        List<MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates != null) {
            Iterator<MRGSTransferManagerDelegate> iterator = new ArrayList<>(delegates).iterator();
            while (iterator.hasNext()) {
                MRGSTransferManagerDelegate delegate = iterator.next();
                delegate.uploadFinished(loadData, params);
            }
        }
    }

    private void callUploadFailedOnDelegates(MRGSMap request, String errorText, MRGSMap params, String action) {
        List<MRGSTransferManagerDelegate> delegates = transferManagerDelegates.get(action);
        if (delegates != null) {
            Iterator<MRGSTransferManagerDelegate> iterator = new ArrayList<>(delegates).iterator();
            while (iterator.hasNext()) {
                MRGSTransferManagerDelegate delegate = iterator.next();
                delegate.uploadFailed(request, errorText, params);
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap request, String errorText, MRGSMap params) {
        MRGSLog.error("uploadFailed error = " + errorText);
        if (request == null) {
            return;
        }

        // The action is read from request -> "params" -> "GET" -> "action"; if any level is
        // missing, the failure is logged and no delegate is told.
        MRGSMap requestParams = (MRGSMap) request.valueForKey("params");
        if (requestParams == null) {
            return;
        }

        MRGSMap get = (MRGSMap) requestParams.valueForKey("GET");
        if (get == null) {
            return;
        }

        String action = (String) get.valueForKey("action");
        MRGSLog.error("action = " + action + " uploadFailed error = " + errorText);

        callUploadFailedOnDelegates(request, errorText, params, action);
    }

    @Override
    public void onConfigUpdated(MRGSConfig config) {
        // Each config update from remote config is passed straight to the modules.
        moduleManager.onConfigUpdated(config);
    }

    /**
     * Listeners are called while holding the lock, but over a copy, so a listener that registers
     * or unregisters on this thread re-enters the lock and changes only later passes.
     */
    public void onActivityResultInternal(Activity sender, int requestCode, int resultCode, Intent intent) {
        final String activityName = sender.getComponentName().flattenToShortString();
        MRGSLog.d(String.format("MRGService.onActivityResult(%s, %d, %d, %s)", activityName, requestCode, resultCode, intent));

        synchronized(resultListeners) {
            Iterator<OnActivityResultListener> iterator = new ArrayList<>(resultListeners).iterator();
            while (iterator.hasNext()) {
                iterator.next().onActivityResult(sender, requestCode, resultCode, intent);
            }
        }
    }

    @SuppressWarnings("unused")
    public void registerResultListener(OnActivityResultListener resultListener) {
        synchronized(resultListeners) {
            // Null and duplicate listeners are ignored, so each listener is called once per
            // result.
            if(resultListener != null && !resultListeners.contains(resultListener)) {
                resultListeners.add(resultListener);
            }
        }
    }

    @SuppressWarnings("unused")
    public void unregisterResultListener(OnActivityResultListener resultListener) {
        synchronized(resultListeners) {
            resultListeners.remove(resultListener);
        }
    }

    @SuppressWarnings("unused")
    public boolean checkReferrer() {

        boolean isReferrerSent = false;

        if (context == null) return false;

        Map<String, String> referrerParams = MRGSBroadcastReceiver.retrieveReferralParams();


        MRGSMap tracking = new MRGSMap();
        tracking.putAll(referrerParams);
        if (tracking.size() > 0) {
            if (tracking.containsKey("_mrgs_removed")) {
                return false;
            }

            MRGSMap sendData = new MRGSMap();

            MRGSMap getData = new MRGSMap("action", "Tracking");
            sendData.put("GET", getData);

            MRGSMap postData = new MRGSMap("tracking", tracking);
            sendData.put("POST", postData);

            MRGSMap sendingParams = new MRGSMap("SEND_NOW", true);
            sendData.put("SENDING_PARAMS", sendingParams);

            MRGSTransferManager.addToSendingBuffer(sendData);

            isReferrerSent = true;
        }

        return isReferrerSent;
    }


    /**
     * Keys each cookie by its index as a string, so ["a", "b"] becomes {"0": "a", "1": "b"}, then
     * queues it for immediate sending with SECURE set.
     */
    public void mmCookieSendInertanl(String[] cookie) {
        MRGSMap cookieMap = new MRGSMap();
        for (int i = 0; i < cookie.length; i++) {
            cookieMap.addObject(i + "", cookie[i]);
        }

        MRGSMap sendData = new MRGSMap();

        MRGSMap getData = new MRGSMap("action", "mmCookieSend");
        sendData.put("GET", getData);

        MRGSMap postData = new MRGSMap("cookie", cookieMap);
        sendData.put("POST", postData);

        MRGSMap sendingParams = new MRGSMap();
        sendingParams.put("SEND_NOW", true);
        sendingParams.put("SECURE", true);
        sendData.put("SENDING_PARAMS", sendingParams);

        MRGSTransferManager.addToSendingBuffer(sendData);
    }

    /**
     * This and the methods below add no checks of their own and pass the call to the module
     * manager.
     */
    public void setCustomerUserId(String customerUserId) {
        moduleManager.onSetCustomerUserId(customerUserId);
    }

    @SuppressWarnings("unused")
    public String getAppsFlyerId() {
        // Passes the stored context, which stays null until service or setAppContext has run.
        return moduleManager.getAppsFlyerId(context);
    }

    MobTrackingBridge getMobTrackingBridge() {
        return moduleManager.getMobTrackingBridge();
    }

    public void onNotificationClicked(MRGSMap pushInfo) {
        moduleManager.onNotificationClick(pushInfo);
    }

    AppsFlyerProvider getAppsFlyerProvider() {
        return moduleManager.getAppsFlyerProvider();
    }

    public void onAdLoaded(double adRevenue, String network, String adType) {
        moduleManager.onAdLoaded(adRevenue, network, adType);
    }

    public void onAdOpen(String adType) {
        moduleManager.onAdOpen(adType);
    }
}
