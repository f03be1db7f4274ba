/*
 * Listens for purchase-update broadcasts inside the app and turns each one into a billing response
 * plus at most one purchase for the listener. register() attaches a non-exported receiver once,
 * guarded by a flag under the object lock. The receiver reads a response code, a message and
 * purchase JSON from the intent extras.
 */
package games.my.mrgs.billing.internal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import games.my.mrgs.MRGSLog;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;

final class PurchaseUpdateRegistrar {

    private final Context         context;
    private final ProductsListener listener;
    private final UpdateReceiver  receiver;
    private       boolean         registered;

    PurchaseUpdateRegistrar(Context context, ProductsListener listener) {
        this.context = context;
        this.listener = listener;
        this.receiver = new UpdateReceiver();
    }

    /**
     * Synchronized together with the flag, so repeated or concurrent calls register the receiver
     * only once.
     */
    final synchronized void register() {
        if (!registered) {
            IntentFilter filter = new IntentFilter("games.my.mrgs.mygames.billing.PURCHASES_UPDATED");
            // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps away from this receiver.
            ContextCompat.registerReceiver(context, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
            registered = true;
        }
    }

    private final class UpdateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            // For a null intent, the response is code 6 with a fixed internal error message.
            BillingResponse response;
            if (intent == null) {
                response = new BillingResponse.BillingResponseBuilder()
                        .setCode(6)
                        .setMessage("An internal error occurred.")
                        .build();
            } else {
                // Missing response code means success, an unexpected type keeps the error code
                int code = 6;
                // Codes resolve as follows: no extras keeps 6; extras without response_code give
                // 0; an Integer value is used as is, so 1 stays 1; any other type keeps 6.
                Bundle codeExtras = intent.getExtras();
                if (codeExtras == null) {
                    MRGSLog.d("BillingHelper#retrieveResultCode: bundle is null.");
                } else {
                    Object value = codeExtras.get("response_code");
                    if (value == null) {
                        code = 0;
                    } else if (value instanceof Integer) {
                        code = (Integer) value;
                    } else {
                        MRGSLog.d("BillingHelper#retrieveResultCode: "
                                + "Unexpected type for bundle response code: " + value.getClass().getName());
                    }
                }
                // The message defaults to an empty string, and only a String value under
                // response_message replaces it.
                String message = "";
                Bundle messageExtras = intent.getExtras();
                if (messageExtras == null) {
                    MRGSLog.d("BillingHelper#retrieveResultMessage: bundle is null.");
                } else {
                    Object value = messageExtras.get("response_message");
                    if (value != null) {
                        if (value instanceof String) {
                            message = (String) value;
                        } else {
                            MRGSLog.d("BillingHelper#retrieveResultMessage: "
                                    + "Unexpected type for message: " + value.getClass().getName());
                        }
                    }
                }
                response = new BillingResponse.BillingResponseBuilder()
                        .setCode(code)
                        .setMessage(message)
                        .build();
            }
            Bundle extras = intent.getExtras();
            List<Purchase> purchases = null;
            if (extras != null) {
                // Only the "inapp_purchase_data" string is read; empty, missing or unparsable text
                // yields no purchase.
                String purchaseData = extras.getString("inapp_purchase_data");
                Purchase purchase;
                if (purchaseData != null && purchaseData.length() != 0) {
                    try {
                        purchase = new Purchase(purchaseData);
                    } catch (JSONException e) {
                        MRGSLog.d("BillingHelper#toPurchase: Received an invalid purchase data: " + purchaseData);
                        purchase = null;
                    }
                } else {
                    MRGSLog.d("BillingHelper#toPurchase: Received a bad purchase data.");
                    purchase = null;
                }
                if (purchase == null) {
                    MRGSLog.d("BillingHelper#retrievePurchases: couldn't retrieve purchase");
                } else {
                    // singletonList gives an unmodifiable list holding exactly one purchase.
                    purchases = Collections.singletonList(purchase);
                }
            }
            // When there is no purchase, the listener gets null rather than an empty list, so it
            // has to handle null.
            listener.onProductsLoaded(response, purchases);
        }

    }

}
