/*
 * Turns navigation in the agreement page into listener callbacks. A navigation to about:blank
 * counts as the page submitting its choice: after DISMISS_DELAY the URL is checked for agreement
 * markers. Any other URL is passed on as an external link. Page completion hides the loader, and a
 * load error reports a decline.
 */
package games.my.mrgs.gdpr.internal.ui

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import android.webkit.WebViewClient

internal class GdprWebViewProcessor(
    private val listener: OnProcessorListener,
) : WebViewClient() {

    interface OnProcessorListener {

        fun onOpenExternalLink(link: String): Boolean

        fun onPageFinished()

        /**
         * @param isAccepted true if the agreement was accepted, false otherwise
         */
        fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean = false)
    }

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set on the first about:blank navigation. From then on every navigation is swallowed, so the
     * decision is handled only once.
     */
    private var isFinishing = false

    @Suppress("OverridingDeprecatedMember")
    override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
        if (isFinishing) {
            return true
        }
        if (url.startsWith(SCHEME_ABOUT_BLANK)) {
            isFinishing = true
            handler.postDelayed({ dismissIfNeeded(url) }, MRGSGDPRDialog.DISMISS_DELAY)
        } else {
            return listener.onOpenExternalLink(url)
        }
        return true
    }

    /**
     * A URL containing checkboxAgree reports acceptance, with advertising true only if it also
     * contains checkboxContact. Without checkboxAgree nothing is reported and the dialog stays
     * open.
     */
    private fun dismissIfNeeded(url: String) {
        val isAgreed = url.contains(HOST_AGREEMENT)
        val withContact = url.contains(HOST_AGREEMENT_WITH_CONTACT)
        if (isAgreed) {
            listener.onAgreementAccepted(isAccepted = true, withAdvertising = withContact)
        }
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        listener.onPageFinished()
    }

    @Suppress("OverridingDeprecatedMember")
    override fun onReceivedError(view: WebView, errorCode: Int, desc: String, url: String) {
        Log.d(TAG, "MRGSGDPRDialog#onReceivedError: $desc ($errorCode)")
        listener.onAgreementAccepted(false)
    }

    private companion object {
        const val SCHEME_ABOUT_BLANK = "about:blank"
        const val HOST_AGREEMENT = "checkboxAgree"
        const val HOST_AGREEMENT_WITH_CONTACT = "checkboxContact"
        const val TAG = "MRGSGDPR"
    }
}
