/*
 * Starts the billing subsystem and routes server receipt-check responses back into the default
 * billing. init registers this module as the transfer delegate for BankCheckReceipt responses and
 * gives the MyGames billing its inner billing. It then either substitutes the MyGames billing or,
 * when no billing is active yet, builds a store billing through BillingFactory from Samsung params
 * and the remote new-billing flag. Activity start and stop are forwarded to the default billing.
 * uploadFailed and uploadFinished turn upload results into onError or onEvent calls on the same
 * MRGSDefaultBilling singleton, passing the original sending params along.
 */
package games.my.mrgs.billing;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDiagnosticInfo;
import games.my.mrgs.billing.internal.PurchaseLog;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.CoreDiagnostic;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;
import games.my.mrgs.internal.payautotracker.InAppPurchaseTracker;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSBillingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, OnIntegrationInterceptor {

    @NonNull
    @Override
    public final String getName() {
        return MRGSModules.BILLING.moduleName;
    }

    @NonNull
    @Override
    public final String getBuild() {
        return String.valueOf(11392);
    }

    @NonNull
    @Override
    public final String getVersion() {
        return "6.12.0";
    }

    @NonNull
    @Override
    public final String getVersionString() {
        // Hardcodes the same string that getVersion() + ":" + getBuild() would give, so all three
        // must be changed together.
        return "6.12.0:" + String.valueOf(11392);
    }

    @Override
    public final boolean init(@NonNull MRGService server, @NonNull MRGServiceParams params, @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParamsMap, @NonNull Map<String, JSONObject> remoteModuleParams) {
        // Force init diagnostic info.
        MRGSIntegrationCheck.getDiagnosticInfo(BillingDiagnosticInfo.class);
        // Set using billing.
        MRGSIntegrationCheck.getDiagnosticInfo(CoreDiagnostic.class).billingEnabled();

        // Register transfer manager delegate for receipt checking responses.
        ((MRGServiceImpl) server).registerTransferManagerDelegate("BankCheckReceipt", this);

        // Setup inner billing for MyGames billing.
        ((MRGSMyGamesBillingImpl) MRGSMyGamesBilling.getInstance()).setBilling(new MyGamesInnerBilling());

        // Initialize billing
        MRGSDefaultBilling defaultBilling = (MRGSDefaultBilling) MRGSBilling.getInstance();
        // A non-empty substitution replaces the whole default setup. Only "my-games" installs the
        // MyGames billing; any other value installs nothing. Both cases return before
        // onBillingConnectionRequested and disableAutoTracking run.
        if (MRGSStringUtils.isNotEmpty(params.getBillingSubstitution())) {
            if (params.getBillingSubstitution().equals("my-games")) {
                MRGSLog.d("MRGSBilling: Use MRGSMyGames billing as default.");
                defaultBilling.setBilling(MRGSMyGamesBilling.getInstance());
            }
            return true;
        } else {
            // An already active billing is left untouched, so a repeated init neither replaces it
            // nor requests a new connection.
            if (!defaultBilling.hasActiveBilling()) {
                MRGSLog.d("MRGSBilling: use default billing behaviour.");
                Context context = ((MRGServiceImpl) server).getContext();
                MRGSSamsungBillingParams samsungBillingParams;
                // Locally supplied Samsung params win over remote ones. With neither,
                // samsungBillingParams stays null.
                if (moduleParamsMap.containsKey(MRGSSamsungBillingParams.class)) {
                    samsungBillingParams = (MRGSSamsungBillingParams) moduleParamsMap.get(MRGSSamsungBillingParams.class);
                } else {
                    samsungBillingParams = null;
                    JSONObject billingParams = remoteModuleParams.get("SamsungBilling");
                    // Remote Samsung billing needs an explicit "enable" set to true; a missing key
                    // counts as false.
                    if (billingParams != null && billingParams.optBoolean("enable", false)) {
                        String modeRaw = billingParams.optString("mode");
                        // Unknown or missing mode falls back to production.
                        MRGSSamsungBillingParams.OperationMode operationMode = MRGSSamsungBillingParams.OperationMode.PRODUCTION;
                        // The mode must equal an OperationMode's modeName exactly. An unlisted or
                        // differently cased name matches no candidate and keeps PRODUCTION, as
                        // does an empty or missing mode.
                        if (MRGSStringUtils.isNotEmpty(modeRaw)) {
                            for (MRGSSamsungBillingParams.OperationMode candidate : MRGSSamsungBillingParams.OperationMode.values()) {
                                if (candidate.modeName.equals(modeRaw)) {
                                    operationMode = candidate;
                                    break;
                                }
                            }
                        }
                        samsungBillingParams = MRGSSamsungBillingParams.init(operationMode);
                    }
                }
                boolean useNewBilling = false;
                // The latest remote config may not be loaded yet at init; in that case
                // useNewBilling stays false.
                MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
                if (config != null) {
                    useNewBilling = config.isNewBillingAvailable();
                }
                defaultBilling.setBilling(
                        BillingFactory.createBilling(
                                context,
                                params,
                                samsungBillingParams,
                                useNewBilling
                        )
                );
                // The connection is requested only after setBilling, so the new backend is in place
                // before it starts.
                defaultBilling.onBillingConnectionRequested();
            } else {
                MRGSLog.d("MRGSBilling: already have an initialized billing: " + defaultBilling.getBillingName());
            }
        }

        // Auto purchase tracking is turned off on both the fresh-setup and the already-active
        // paths.
        InAppPurchaseTracker.getInstance().disableAutoTracking();

        return true;
    }

    /**
     * The lifecycle callbacks cast the MRGSBilling singleton to MRGSDefaultBilling, which is the
     * type getInstance creates.
     */
    @Override
    public final void onStart(@NonNull Activity activity) {
        ((MRGSDefaultBilling) MRGSBilling.getInstance()).onActivityStart();
    }

    @Override
    public final void onStop(@NonNull Activity activity) {
        ((MRGSDefaultBilling) MRGSBilling.getInstance()).onActivityStop();
    }

    @Override
    public final void uploadFailed(MRGSMap request, String errorText, MRGSMap sendingParams) {
        MRGSLog.error("MRGSBillingModule uploadFailed error = " + errorText);
        // The action is found by walking request, then params, then GET, then action. A null at
        // any level ends the method after the error log, with nothing reported to billing.
        if (request != null) {
            MRGSMap secondaryParams = (MRGSMap) request.valueForKey("params");
            if (secondaryParams != null) {
                MRGSMap getParams = (MRGSMap) secondaryParams.valueForKey("GET");
                if (getParams != null) {
                    String action = (String) getParams.valueForKey("action");
                    PurchaseLog.logInfo("uploadFailed", action + " - " + errorText);
                    String eventText;
                    // For example, action BankCheckReceipt with errorText "timeout" gives
                    // "[NetProblem] BankCheckReceipt - timeout", and a null errorText ends in "-
                    // unknown". The error is reported as ValidationIsPending_ServerUnreachable
                    // with a null sq.
                    if (errorText != null) {
                        eventText = "[NetProblem] " + action + " - " + errorText;
                    } else {
                        eventText = "[NetProblem] " + action + " - unknown";
                    }
                    ((MRGSDefaultBilling) MRGSBilling.getInstance()).onError(MRGSBillingError.ValidationIsPending_ServerUnreachable, eventText, null, sendingParams);
                }
            }
        }
    }

    @Override
    public final void uploadFinished(String response, MRGSMap sendingParams) {
        MRGSLog.d("MRGSBillingModule uploadFinished");
        MRGSMap answer = MRGSJson.mapWithString(response);
        // Responses that fail to parse or lack an action key are dropped without any report.
        if (answer != null && answer.valueForKey("action") != null) {
            Object paymentStatOnly = sendingParams.getFromPath("SENDING_PARAMS", "PAYMENT_STAT_ONLY");
            // Answers to requests sent with SENDING_PARAMS.PAYMENT_STAT_ONLY set to true are
            // ignored; an absent flag counts as false.
            boolean canProcessAnswer = paymentStatOnly == null || !((Boolean) paymentStatOnly);
            if (canProcessAnswer) {
                Object error = answer.valueForKey("errorText");
                Object sqValue = answer.valueForKey("sq");
                // A server errorText marks the purchase invalid. For example, errorText "bad
                // receipt" with sq 7 becomes onError(ValidationFailed_PurchaseIsInvalid,
                // "[SrvAns]bad receipt", "7", sendingParams). A missing sq is passed as an empty
                // string.
                if (error != null) {
                    String eventText = "[SrvAns]" + error.toString();
                    String sq = sqValue != null ? sqValue.toString() : "";
                    ((MRGSDefaultBilling) MRGSBilling.getInstance()).onError(MRGSBillingError.ValidationFailed_PurchaseIsInvalid, eventText, sq, sendingParams);
                } else {
                    // Without an errorText, the text of the response field goes to onEvent
                    // together with the sq string.
                    String eventText = answer.valueForKey("response").toString();
                    String sq = sqValue != null ? sqValue.toString() : "";
                    ((MRGSDefaultBilling) MRGSBilling.getInstance()).onEvent(eventText, sq, sendingParams);
                }
            }
        }
    }

    @Override
    public final void onInterceptRequest(CheckIntegrationRequest request) {
        // Every integration check request gets is_using_mrgs_bank set to 1 from this module.
        request.addPostParam("is_using_mrgs_bank", 1);
    }

    @Override
    public final void onIntegrationResult(CheckIntegrationResult result) {

    }
}
