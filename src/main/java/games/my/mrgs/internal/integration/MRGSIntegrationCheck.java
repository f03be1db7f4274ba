/*
 * Gathers integration diagnostics from across the SDK into one process-wide object and turns them
 * into a readable report with a PASSED, FAILED or DISABLED status. Other code reports events
 * through the one-line setters: initialization start and finish, lifecycle callbacks,
 * authorization and network outcomes. Per-module DiagnosticInfo objects are created lazily by
 * class and cached in a concurrent map. On its first useful call, checkIntegration registers a
 * transfer delegate under the "checkIntegration" key, queues a request, and builds the report when
 * the upload finishes or fails. After a finished upload, later calls build the report straight
 * away from the stored state.
 */
package games.my.mrgs.internal.integration;

import android.util.Log;
import android.util.Pair;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGSIntegrationCheckResult;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModulesManager;
import games.my.mrgs.internal.MRGSReflection;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

final public class MRGSIntegrationCheck {
    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully
     * constructed object.
     */
    private static volatile MRGSIntegrationCheck instance;

    /**
     * Keyed by the DiagnosticInfo implementation class and filled only by getDiagnosticInfo, so
     * each module that has asked for its info adds a status line, recommendations and settings to
     * every later report.
     */
    private final Map<Class<?>,DiagnosticInfo> diagnostics = new ConcurrentHashMap<>();

    private String applicationId = "";
    private boolean mrgsInitialized;
    private boolean mrgsStartedInitialization;
    /**
     * Starts true and can only be set to false by setSomeSdkWasNotInitialized; nothing in this
     * class sets it back, so a single failed SDK start marks the rest of the process.
     */
    private boolean allExternalSdkInitialized = true;
    private boolean initializationMethodCalledMoreThanOnce;


    private boolean networkRequestCompletedSuccessfully;
    private boolean atLeastOneNetworkRequestCompleted;
    
    /**
     * An empty string means no failure reason is recorded; any non-empty value marks the network
     * as failed in both the report and the recommendations, even when a success flag is set.
     */
    private String networkRequestFailReason = "";

    private boolean onStartCalled;
    private boolean onStopCalled;

    private boolean userAuthorizationSuccessful;

    /**
     * Set only when the check request's upload finishes, never on failure, so checkIntegration
     * keeps sending the request until one finishes and then reuses the stored state.
     */
    private boolean integrationCheckNetworkRequestCompleted;

    /**
     * Copy-on-write so report building can iterate while other threads add problems; entries are
     * kept in insertion order and duplicates are not removed.
     */
    private final List<String> initialisationProblems = new CopyOnWriteArrayList<>();

    /**
     * Stays null until a finished upload carries a "response" map; the server-side checks and the
     * related recommendations depend on it being set.
     */
    private CheckIntegrationResult integrationResult;

    /**
     * Lazily creates one DiagnosticInfo per class with double-checked locking: a lock-free map
     * lookup first, then a second lookup under the class lock, so concurrent first callers for the
     * same class share one instance.
     */
    @SuppressWarnings("unchecked")
    public static <T> T getDiagnosticInfo(Class<T> diClass) {
        MRGSIntegrationCheck integrationCheck = MRGSIntegrationCheck.getInstance();
        DiagnosticInfo diagnosticInfo = integrationCheck.diagnostics.get(diClass);
        if(diagnosticInfo == null) {
            synchronized (MRGSIntegrationCheck.class) {
                diagnosticInfo = integrationCheck.diagnostics.get(diClass);
                if(diagnosticInfo == null) {
                    // The object is created by reflection from the class name and cast, so diClass
                    // must name a DiagnosticInfo implementation or the cast throws
                    // ClassCastException.
                    diagnosticInfo = (DiagnosticInfo) MRGSReflection.createDeclaredInstance(diClass.getName()).getOriginalInstance();
                    integrationCheck.diagnostics.put(diClass,diagnosticInfo);
                }
            }
        }
        return (T) diagnosticInfo;
    }

    /**
     * Double-checked lazy creation; the second null check under the lock stops two threads that
     * both saw null from building separate instances.
     */
    public static MRGSIntegrationCheck getInstance() {
        if(instance == null) {
            synchronized (MRGSIntegrationCheck.class) {
                if(instance == null) {
                    instance = new MRGSIntegrationCheck();
                }
            }
        }
        return instance;
    }

    public void setApplicationId(String applicationId) {
        this.applicationId = applicationId;
    }

    /**
     * These setters only ever move a flag one way, and repeated calls have no further effect, so
     * they record whether an event happened at least once.
     */
    public void mrgsInitialized() {
        this.mrgsInitialized = true;
    }

    public void mrgsStartedInitialization() {
        this.mrgsStartedInitialization = true;
    }
    public void initializationMethodCalledMoreThanOnce() {
        this.initializationMethodCalledMoreThanOnce = true;
    }

    public void onStartCalled() {
        this.onStartCalled = true;
    }

    public void onStopCalled() {
        this.onStopCalled = true;
    }

    public void userAuthorizationSuccessful() {
        this.userAuthorizationSuccessful = true;
    }

    public void networkRequestCompletedSuccessfully() {
        this.networkRequestCompletedSuccessfully = true;
    }

    public void atLeastOneNetworkRequestCompleted() {
        this.atLeastOneNetworkRequestCompleted = true;
    }

    /**
     * The report line treats both null and an empty string as no recorded reason.
     */
    public void setNetworkRequestFailReason(String networkRequestFailReason) {
        this.networkRequestFailReason = networkRequestFailReason;
    }

    public void setSomeSdkWasNotInitialized() {
        this.allExternalSdkInitialized = false;
    }
    /**
     * Records an external SDK initialisation problem, listed in the integration recommendations.
     * @param sdk sdk name
     * @param problem problem message
     */
    public synchronized void addProblems(String sdk, String problem) {
        // Problems are shown in the recommendations only when allExternalSdkInitialized is false;
        // entries added while it stays true never appear.
        this.initialisationProblems.add(sdk + ": " + problem);
    }

    /**
     * The result reaches the callback synchronously when the check request has already finished,
     * and otherwise later from the transfer delegate. A null callback is allowed, and the report
     * is logged in either case.
     */
    public void checkIntegration(final MRGServiceParams serviceParams, final MRGSModulesManager modulesManager, final Consumer<MRGSIntegrationCheckResult> callback) {
        // Without debug mode this returns DISABLED at once, with no request sent and no state
        // read.
        if(!serviceParams.isDebuggable()) {
            final String message = "checkIntegration failed. Please enable debug mode";
            Log.d("MRGService", message);
            if(callback != null) {
                callback.accept(IntegrationCheckResult.newInstance(MRGSIntegrationCheckResult.Status.DISABLED, message));
            }
            return;
        }
        // Once the check request has finished, further calls reuse the stored server result and do
        // not query again.
        if(integrationCheckNetworkRequestCompleted) {
            MRGSIntegrationCheckResult checkIntegrationResult = getCheckIntegrationResult(serviceParams);
            MRGSLog.d(checkIntegrationResult.getCheckResult());
            if(callback != null) {
                callback.accept(checkIntegrationResult);
            }
        } else {
            loadIntegrationData(serviceParams, modulesManager, callback);
        }
    }

    /**
     * The delegate is registered before the request is queued so a fast response cannot arrive
     * with no listener. It unregisters itself on both paths and then builds and delivers the
     * report.
     */
    private void loadIntegrationData(final MRGServiceParams serviceParams,
                                     final MRGSModulesManager modulesManager,
                                     final Consumer<MRGSIntegrationCheckResult> callback) {
        MRGSTransferManager.MRGSTransferManagerDelegate delegate = new MRGSTransferManager.MRGSTransferManagerDelegate() {
            @Override
            public void uploadFinished(String result, MRGSMap params) {
                // Both flags are set before the body is parsed, so a finished upload with an
                // unreadable body still counts as a completed check request, and future calls take
                // the cached path.
                networkRequestCompletedSuccessfully = true;
                integrationCheckNetworkRequestCompleted = true;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);

                // If the body is not a JSON map, or its "response" entry is not a map,
                // integrationResult keeps its earlier value. The first time that is null, so the
                // report adds the "Check integration request failed" recommendation.
                MRGSMap map = MRGSJson.mapWithString(result);
                if(map != null) {
                    Object response = map.get("response");
                    if(response instanceof MRGSMap) {
                        integrationResult = CheckIntegrationResult.fromMap((MRGSMap) response);
                        // The modules manager receives the parsed server result before the report
                        // is built.
                        modulesManager.onIntegrationResult(integrationResult);
                    } else {
                        MRGSLog.error("MRGSIntegrationCheck request failed, cause response invalid: " + result);
                    }
                }

                MRGSIntegrationCheckResult checkIntegrationResult = getCheckIntegrationResult(serviceParams);
                MRGSLog.d(checkIntegrationResult.getCheckResult());
                if(callback != null) {
                    callback.accept(checkIntegrationResult);
                }
            }

            @Override
            public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
                // Only the reason is stored; integrationCheckNetworkRequestCompleted stays false,
                // so the next checkIntegration sends a fresh request.
                networkRequestFailReason = error;
                ((MRGServiceImpl) MRGService.getInstance()).unregisterTransferManagerDelegate("checkIntegration", this);

                MRGSIntegrationCheckResult checkIntegrationResult = getCheckIntegrationResult(serviceParams);
                MRGSLog.d(checkIntegrationResult.getCheckResult());
                if(callback != null) {
                    callback.accept(checkIntegrationResult);
                }
            }
        };
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("checkIntegration", delegate);

        requestIntegrationData(serviceParams, modulesManager);
    }

    private void requestIntegrationData(MRGServiceParams serviceParams, MRGSModulesManager modulesManager) {
        // The request carries the platform name and an "sdks" post parameter with external SDK
        // versions. The modules manager may then change it before it is queued, and the sending
        // happens later.
        CheckIntegrationRequest checkIntegrationRequest = CheckIntegrationRequest.createRequest(serviceParams.getPlatform().platformName);
        checkIntegrationRequest.addPostParam("sdks", ExternalSDKVersionsInfo.getInstance().getExternalSdkVersions());
        modulesManager.onInterceptRequest(checkIntegrationRequest);

        MRGSTransferManager.addToSendingBuffer(checkIntegrationRequest);
    }

    /**
     * The status comes only from the recommendations. The text joins the check section, the
     * recommendations, the service params and the module settings between fixed banner lines.
     */
    private MRGSIntegrationCheckResult getCheckIntegrationResult(MRGServiceParams serviceParams) {
        Pair<MRGSIntegrationCheckResult.Status, String> recommendations = getRecommendations();
        String integrationCheck = getIntegrationCheck();
        String recommendationsText = recommendations.second;
        String mrgsParams = String.valueOf(serviceParams);
        String modulesParams = getModulesParams();

        return IntegrationCheckResult.newInstance(
                recommendations.first,
                "checkIntegration" +
                "\n---------------------------------------------------------------------------" +
                "\n---------------------- [MRGS INTEGRATION CHECK] ---------------------------" +
                "\n---------------------------------------------------------------------------" +
                "\nMRGS integration check results: \n" + integrationCheck +
                "\n\n---------------------------------------------------------------------------" +
                "\nMRGS integration recommendations:\n" + recommendationsText +
                "---------------------------------------------------------------------------" +
                "\n\nMRGS settings: \n\t" + mrgsParams +
                "\n\nMRGS external SDK settings: [\n\t" + modulesParams + "\n]" +
                "\n---------------------------------------------------------------------------" +
                "\n---------------------- [MRGS INTEGRATION CHECK] ---------------------------" +
                "\n---------------------------------------------------------------------------\n");
    }

    private String getIntegrationCheck() {
        StringBuilder integrationCheck = new StringBuilder();
        // The app secret goes through cutCredentials before it is printed; the device ID line is
        // added only when an advertising ID is present.
        integrationCheck
                .append("\nMRGService:")
                .append("\n\tversionName: 6.12.0")
                .append("\n\tversionCode: 11392")
                .append("\nBaseSettings:")
                .append("\n\tappID: ").append(MRGSApplication.getInstance().getAppId())
                .append("\n\tappSecret: ").append(MRGSStringUtils.cutCredentials(MRGSApplication.getInstance().getAppSecret()))
                .append("\n\tisTestDevice: ").append(DeviceUtils.isTestDevice());
        if(!MRGSStringUtils.isEmpty(MRGSDevice.getInstance().getAdvertisingId())) {
            integrationCheck.append("\n\tdeviceID: ").append(MRGSDevice.getInstance().getAdvertisingId());
        }
        integrationCheck
                .append("\n\tbundleId: ").append(applicationId)
                .append("\nInitialisationProcess:")
                .append("\n\tmrgsStartedInitialization: ").append(mrgsStartedInitialization)
                .append("\n\tmrgsInitialized: ").append(mrgsInitialized)
                .append("\n\tinitializationMethodCalledOnlyOnce: ").append(!initializationMethodCalledMoreThanOnce)
                .append("\n\tonStartCalled: ").append(onStartCalled)
                .append("\n\tonStopCalled: ").append(onStopCalled)
                .append("\n\tadvertisingIdentifierCollected: ").append(DeviceUtils.hasAdvertisingId())
                .append("\n\tallExternalSDKStarted: ").append(allExternalSdkInitialized)
                .append("\nNetwork:");
        // errorUnknown is true when no reason is recorded. For example, with the success flag set
        // and the reason "timeout", the line prints false.
        boolean errorUnknown = networkRequestFailReason == null || !(networkRequestFailReason.length() > 0);
        integrationCheck.append("\n\tnetworkRequestCompletedSuccessfully: ").append(errorUnknown && networkRequestCompletedSuccessfully)
                .append("\n\tatLeastOneNetworkRequestCompleted: ").append(atLeastOneNetworkRequestCompleted)
                .append("\n\tintegrationCheckNetworkRequestCompleted: ").append(integrationCheckNetworkRequestCompleted)
                .append("\nUsers:")
                .append("\n\tuserAuthorizationSuccessful: ").append(userAuthorizationSuccessful);

        // Server check lines appear only after a response map has been parsed, and a single empty
        // payments-settings string counts as correct.
        if(integrationResult != null) {
            integrationCheck.append("\nMRGSServerChecks:")
                    .append("\n\tMRGSAppIdPlatformIsValid: ").append(integrationResult != null && !integrationResult.isInvalidPlatform())
                    .append("\n\tPaymentsSecretAreUpToDate: ").append(integrationResult != null && !integrationResult.isEmptyPaymentsSecret())
                    .append("\n\tPaymentsSettingOnWebIsCorrect: ").append(integrationResult != null && integrationResult.getInvalidPaymentsSettings().length() == 0);
        }

        // Per-module lines follow the map's iteration order, which is unspecified. Empty results are
        // skipped.
        for (DiagnosticInfo diagnosticInfo : diagnostics.values()) {
            String integrationResult = diagnosticInfo.getIntegrationResult();
            if(MRGSStringUtils.isNotEmpty(integrationResult)) {
                integrationCheck.append("\n").append(integrationResult);
            }
        }
        return integrationCheck.toString();
    }

    /**
     * Returns the status together with the recommendation text. If initialization never started or
     * never finished, only that one message is returned with FAILED and all other checks are
     * skipped. Otherwise each problem appends a line, and the status depends only on whether
     * anything was appended.
     */
    private Pair<MRGSIntegrationCheckResult.Status, String> getRecommendations() {
        StringBuilder recommendations = new StringBuilder();

        if (!mrgsStartedInitialization) {
            recommendations.append("MRGS was not initialized at all. You should call method MRGService.service() to start MRGS.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, recommendations.toString());
        }

        if (!mrgsInitialized) {
            recommendations.append("MRGS initialization was not finished. Please, look for some exceptions in log.\n");
            return new Pair<>(MRGSIntegrationCheckResult.Status.FAILED, recommendations.toString());
        }

        // A test-device setting alone is enough to make the status FAILED.
        if(DeviceUtils.isTestDevice()) {
            recommendations.append("Turn off testDevice setting in MRGService.xml or in mrgs initialization params.\n");
        }
        if(initializationMethodCalledMoreThanOnce) {
            recommendations.append("Initialization method called more than once - you should call init method only once\n");
        }

        // There are three outcomes: no request finished at all; some request finished but not the
        // check request; or the check request finished and its success is then verified.
        if(atLeastOneNetworkRequestCompleted) {
            if(integrationCheckNetworkRequestCompleted) {

                // A non-empty stored reason triggers this message even when the success flag is
                // set.
                if(!networkRequestCompletedSuccessfully || MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                    recommendations.append("Failed to connect to MRGS server. ");
                    if(MRGSStringUtils.isNotEmpty(networkRequestFailReason)) {
                        recommendations.append(String.format("Network failure reason: %s. Maybe, did you initialize MRGService with wrong appId or secret?\n",networkRequestFailReason));
                    } else {
                        recommendations.append("Unknown reason. Please, contact us.\n");
                    }
                }
            } else {
                recommendations.append("No response-based network requests was completed to MRGS server. Just now we've added a special response-based request to server. Please, call this method later, to see, if networking is correct.\n");
            }
        } else {
            recommendations.append("No network requests was completed to MRGS server, please, call this method later, to see, if networking is correct.\n");
        }

        if(!userAuthorizationSuccessful) {
            recommendations.append("User was not authorized! You MUST to authorize user by calling MRGSUsers#setUserId(<USER_ID>);.\n");
        }

        // Module text is appended without a separator; an empty string adds nothing, but any
        // non-empty text makes the status FAILED.
        for (DiagnosticInfo diagnosticInfo : diagnostics.values()) {
            recommendations.append(diagnosticInfo.getRecommendations());
        }

        // Without a parsed server result, either because the request has not finished or because
        // the body was unreadable, a generic failure line is added, so PASSED requires a
        // successful parse.
        if(integrationCheckNetworkRequestCompleted && integrationResult != null) {
            if(integrationResult.isInvalidPlatform()) {
                recommendations.append("MRGS appId is incorrect. Maybe you took it from IOS application. Please get valid appId from https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/install/\n");
            }

            if(integrationResult.isEmptyPaymentsSecret()) {
                recommendations.append("Payments validation key was not added to https://mrgs.my.games. We can't track payments without it. Please add a valid payments validation key in app settings at https://mrgs.my.games. Learn more: https://mrgs.my.games/Doc/ru/payments/environment-setting/#android\n");
            }

            if(MRGSStringUtils.isNotEmpty(integrationResult.getInvalidPaymentsSettings())) {
                recommendations.append("Payments settings of application at mrgs.my.games are incorrect: ").append(integrationResult.getInvalidPaymentsSettings()).append("\n");
            }

            // The bundle check runs only when the server sent a non-empty id. It is an exact,
            // case-sensitive comparison with the value from setApplicationId, which defaults to an
            // empty string.
            if(MRGSStringUtils.isNotEmpty(integrationResult.getApplicationId()) && !integrationResult.getApplicationId().equals(applicationId)) {
                recommendations.append(String.format("BundleId doesn't match with MRGS console. Client has %s, but MRGS console has %s.",applicationId, integrationResult.getApplicationId())).append("\n");
            }
        } else {
            recommendations.append("Check integration request failed. Please check initialization params: MRGS APP_ID and MRGS SIGNATURE\n");
        }

        if(!allExternalSdkInitialized) {
            recommendations.append("Failed to start all external SDKs. Check linking of all external SDKs, which are enabled in MRGS settings.\n");
            if(!this.initialisationProblems.isEmpty()) {
                recommendations.append("SDKs problems:").append("\n");
                for (String problem : initialisationProblems) {
                    recommendations.append("\t- ").append(problem).append("\n");
                }
            }
        }

        // PASSED only when nothing was appended; the "All checks have passed" text is added after
        // the status is decided, so it does not affect the status.
        final MRGSIntegrationCheckResult.Status success = (recommendations.length() == 0) ? MRGSIntegrationCheckResult.Status.PASSED : MRGSIntegrationCheckResult.Status.FAILED;
        if(recommendations.length() == 0) {
            recommendations.append("All checks have passed correctly.\n");
        }

        return new Pair<>(success, recommendations.toString());
    }

    /**
     * Returns "<empty>" only when no DiagnosticInfo exists; if all of them lack settings, the
     * result is an empty string instead. The comma and newline separator goes only between
     * entries.
     */
    private String getModulesParams() {
        Collection<DiagnosticInfo> values = this.diagnostics.values();
        if(values.isEmpty()) {
            return "<empty>";
        }
        StringBuilder paramsSb = new StringBuilder();
        for (DiagnosticInfo info : values) {
            if(!info.hasSettings()) {
                continue;
            }
            if (paramsSb.length() > 0) {
                paramsSb.append(",").append("\n\t");
            }
            paramsSb.append(info.getSettingsInfo());
        }
        return paramsSb.toString();
    }

}
