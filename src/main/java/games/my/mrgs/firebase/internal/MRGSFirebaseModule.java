/*
 * Turns purchase-check uploads into analytics purchase events, and starts the analytics wrapper
 * when the module starts. init() creates the wrapper, registers this class as the transfer
 * delegate for "BankCheckReceipt", and registers a PaymentCheckHandler for "payments_android_add".
 * uploadFinished() parses the answer passed in debugName as JSON and drops answers without an
 * action, answers with an error, and answers judged already sent. It then reads the purchase data
 * from the request's SENDING_PARAMS and, only if the three purchase strings are non-empty, calls
 * trackPurchase.
 */
package games.my.mrgs.firebase.internal;

import android.annotation.SuppressLint;
import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.MapUtils;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.util.Map;

import org.json.JSONObject;

final class MRGSFirebaseModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate {

    /**
     * Keys read from the parsed answer; J_FIRST_CLIENT_VALIDATION takes precedence over the
     * numeric status in isAlreadySent.
     */
    private static final String J_IS_TEST_PURCHASE = "isTestPurchase";
    private static final String J_FIRST_CLIENT_VALIDATION = "isFirstClientValidation";
    private FirebaseAnalyticsImpl firebaseAnalytics;

    @NonNull
    @Override
    public String getVersion() {
        return "6.12.0";
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.FIREBASE.moduleName;
    }

    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @NonNull
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @SuppressLint("VisibleForTests")
    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonParams) {
        // The diagnostic record is switched on before setup and off again in the catch, so the
        // integration check shows whether setup got through.
        FirebaseDiagnostic diagnosticInfo = MRGSIntegrationCheck.getDiagnosticInfo(FirebaseDiagnostic.class);
        try {
            diagnosticInfo.setEnabled(true);
            // If getInstance returns anything other than FirebaseAnalyticsImpl, the
            // ClassCastException is caught below and init reports failure.
            firebaseAnalytics = (FirebaseAnalyticsImpl) MRGSFirebaseAnalytics.getInstance();
            firebaseAnalytics.init(MRGService.getAppContext());
            ((MRGServiceImpl) service).registerTransferManagerDelegate("BankCheckReceipt", this);
            ((MRGServiceImpl) service).registerTransferManagerDelegate("payments_android_add", new PaymentCheckHandler());
            return true;
        } catch (Throwable throwable) {
            // Clearing the field on failure makes onAppStart skip the wrapper; returning false
            // lets the module manager log the module as not initialised.
            diagnosticInfo.setEnabled(false);
            MRGSLog.d( "MRGSFirebaseModule init failed: " + throwable);
            firebaseAnalytics = null;
            return false;
        }
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        if (null != firebaseAnalytics) {
            firebaseAnalytics.onAppStart();
        }
    }

    @Override
    public void uploadFailed(@NonNull MRGSMap requestAttrs, @NonNull String errorText,
                             @NonNull MRGSMap response) {
        // noop
    }

    /**
     * debugName carries the server answer as a JSON string, which is read here for action,
     * errorText, status and payment fields. requestAttrs carries the original sending params. Each
     * guard returns silently, so a malformed answer never reaches trackPurchase.
     */
    @Override
    public void uploadFinished(@NonNull String debugName, @NonNull MRGSMap requestAttrs) {
        if (null == requestAttrs) {
            return;
        }
        MRGSMap jsonMap = MRGSJson.mapWithString(debugName);
        if (jsonMap == null) {
            return;
        }
        if (jsonMap.valueForKey("action") == null) {
            return;
        }
        if (jsonMap.valueForKey("errorText") != null) {
            return;
        }
        if (isAlreadySent(jsonMap)) {
            MRGSLog.vp("MRGSFirebase trackPurchase was sent before: "+jsonMap);
            return;
        }
        MRGSLog.d("MRGSFirebase trackPurchase "+jsonMap);

        // SENDING_PARAMS holds the values the client sent; without them there is no item, purchase
        // data or signature to report.
        MRGSMap requestParams = (MRGSMap) requestAttrs.get("SENDING_PARAMS");
        if (requestParams == null) {
            return;
        }
        String itemJson = (String) requestParams.get("GOOGLE_ITEM");
        String purchaseData = (String) requestParams.get("GOOGLE_DATA");
        String dataSignature = (String) requestParams.get("GOOGLE_SIGNATURE");
        if (!checkGooglePurchaseParams(itemJson, purchaseData, dataSignature)) {
            return;
        }
        // A missing quantity counts as 1. A paymentAmount that is not a Number becomes 0.0; for
        // example 4.99 stays 4.99, while "4.99" as a string gives 0.0. firstPaymentUser and
        // isTestPurchase count as true only when equal to 1.
        int quantity = (int) requestParams.get("quantity", 1);
        Object price = jsonMap.get("paymentAmount", 0);
        double amount = price instanceof Number ? ((Number) price).doubleValue() : 0.0d;
        boolean isFirstSpent = (Integer) jsonMap.get("firstPaymentUser", 0) == 1;
        boolean isTestPurchase = MapUtils.get(jsonMap, J_IS_TEST_PURCHASE, 0) == 1;
        firebaseAnalytics.trackPurchase(itemJson, amount, quantity, isFirstSpent, isTestPurchase);
    }


    /**
     * Returns true, meaning skip, unless the answer shows a first report. A missing status reads
     * as -1 and counts as sent. If isFirstClientValidation is present, only its value decides:
     * true means not yet sent. Otherwise status 0 means not yet sent and any positive status means
     * sent. For example, status 0 with no flag is tracked, and status 3 with the flag true is also
     * tracked.
     */
    private boolean isAlreadySent(MRGSMap jsonMap){
        boolean sent = true;
        int status =(int) jsonMap.get("status", -1);
        MRGSLog.vp("MRGSFirebase status: "+status);
        if (status >= 0) {
            if (jsonMap.containsKey(J_FIRST_CLIENT_VALIDATION)) {
                boolean isFirstClientValidation = (boolean) jsonMap.get(J_FIRST_CLIENT_VALIDATION, false);
                MRGSLog.vp("MRGSFirebase isFirstClientValidation: "+ isFirstClientValidation);
                sent = !isFirstClientValidation;
            }else {
                sent = status != 0;
            }
        }
        return sent;
    }

    /**
     * All three purchase strings must be non-empty. The first empty one is logged and stops the
     * check.
     */
    private boolean checkGooglePurchaseParams(String itemJson, String purchaseData,
                                              String dataSignature) {
        if (MRGSStringUtils.isEmpty(itemJson)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: skuDetails is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(purchaseData)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: purchaseData is empty");
            return false;
        }
        if (MRGSStringUtils.isEmpty(dataSignature)) {
            MRGSLog.vp("MRGSFirebaseModule:checkPurchaseParams error: dataSignature is empty");
            return false;
        }
        return true;
    }
}
