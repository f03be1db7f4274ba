/*
 * Hosts the Huawei IAP purchase screen for a resolution object passed in the intent extra
 * "resolution", then hands the outcome to the HuaweiBilling instance held by MRGSBilling. onCreate
 * starts the resolution only on a fresh launch; after recreation it just restores the object saved
 * by onSaveInstanceState and waits for the pending result. onActivityResult parses request code
 * 100 into a response code and a PurchaseResultInfo, forwards both, and finishes the activity
 * whatever the request code.
 */
package games.my.mrgs.billing.internal.huawei;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;

import com.huawei.hms.iap.Iap;
import com.huawei.hms.iap.IapClient;
import com.huawei.hms.iap.entity.PurchaseResultInfo;
import com.huawei.hms.iap.util.IapClientHelper;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.billing.HuaweiBilling;
import games.my.mrgs.billing.MRGSBilling;
import games.my.mrgs.billing.MRGSDefaultBilling;

/**
 * Activity that starts the Huawei IAP purchase flow from a {@link StatusFix}
 * and passes its result to the {@link HuaweiBilling} instance.
 */
public class HuaweiBillingProxyActivity extends Activity {

    public static final int DEFAULT_RESPONSE_CODE = 0;
    private static final String TAG = "HuaweiBillingProxyActivity";
    /**
     * Kept so it can be written to and read back from the saved state under the same "resolution"
     * key the launch intent uses.
     */
    private StatusFix pendingResolution;

    @Override
    protected final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 100 is forwarded; any other result is logged and dropped, though the
        // activity still finishes below.
        if (requestCode == 100) {
            int responseCode = IapClientHelper.parseRespCodeFromIntent(data);
            // A non-OK result or a non-zero response code is only logged here; the result is still
            // parsed and forwarded, so the billing side decides what it means.
            if (resultCode != RESULT_OK || responseCode != DEFAULT_RESPONSE_CODE) {
                MRGSLog.vp(
                    TAG + " Activity finished with resultCode " + resultCode + " and billing's responseCode: " + responseCode
                );
            }
            IapClient iapClient = Iap.getIapClient(this);
            PurchaseResultInfo purchaseResult = iapClient.parsePurchaseResultInfoFromIntent(data);
            // Assumes the MRGSBilling instance is an MRGSDefaultBilling whose inner billing is a
            // HuaweiBilling; otherwise these casts throw.
            HuaweiBilling huaweiBilling = (HuaweiBilling) ((MRGSDefaultBilling) MRGSBilling.getInstance()).getBilling();
            huaweiBilling.onPurchaseResult(responseCode, purchaseResult);
        } else {
            MRGSLog.vp(TAG + " Got onActivityResult with wrong requestCode: " + requestCode + "; skipping...");
        }
        finish();
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // After recreation the purchase screen is already in flight, so starting the resolution
        // again would open a second flow.
        if (savedInstanceState == null) {
            // a flow start
            MRGSLog.vp(TAG + " Launching Huawei Store billing flow");
            pendingResolution = getIntent().getParcelableExtra("resolution");

            try {
                pendingResolution.startResolution(this);
            } catch (IntentSender.SendIntentException e) {
                MRGSLog.vp(TAG + " Got exception while trying to start a purchase flow: " + e);
                HuaweiBilling huaweiBilling = (HuaweiBilling) ((MRGSDefaultBilling) MRGSBilling.getInstance()).getBilling();
                // -1 with a null result reports the launch failure; the activity then closes
                // because no result will ever arrive.
                huaweiBilling.onPurchaseResult(-1, null);
                finish();
            }
        } else {
            MRGSLog.vp(TAG + " Launching Play Store billing flow from savedInstanceState");
            pendingResolution = savedInstanceState.getParcelable("resolution");
        }

    }

    @Override
    protected final void onSaveInstanceState(Bundle outState) {
        outState.putParcelable("resolution", pendingResolution);
    }
}
