package games.my.mrgs.gdpr.internal

import android.app.Activity
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver

/**
 * Decodes the dialog's result (RESULT_OK or RESULT_CANCELED with the advertising choice) on the
 * main thread.
 */
abstract class GDPRDialogResultReceiver : ResultReceiver(Handler(Looper.getMainLooper())) {

    abstract fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean)

    /**
     * Any code other than RESULT_OK counts as not accepted. A missing bundle or key means
     * advertising was not accepted.
     */
    override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
        val withAdvertising = resultData?.getBoolean("ADVERTISING_ACCEPT_RESULT", false) ?: false
        onAgreementAccepted(resultCode == Activity.RESULT_OK, withAdvertising)
    }
}
