/*
 * Loads the agreement HTML from assets, fills it in through HtmlPageBuilder and hands it to the
 * view. Every outcome, whether acceptance, back press, load failure or web error, funnels into
 * onAgreementAccepted. That method reports the result once to the ResultReceiver on the main
 * thread and closes the dialog. After onDetach the view is null, so view calls do nothing, but a
 * result is still sent.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import games.my.mrgs.gdpr.internal.HtmlPageBuilder
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.ui.web.MRGSWebViewActivity
import java.util.concurrent.atomic.AtomicBoolean

internal class GdprPresenter(
    private var view: Contract.View?,
    private val showOptions: ShowOptions,
    private val resultReceiver: ResultReceiver
) : Contract.Presenter {

    private val handler = Handler(Looper.getMainLooper())
    /**
     * Flipped once by onAgreementAccepted, so the result is sent and the dialog closed at most
     * once, even if a back press and a page event both arrive.
     */
    private var isDialogDismissed = AtomicBoolean(false)

    override val backgroundColor: Int
        get() = showOptions.backgroundColor

    /**
     * On success this returns from inside use, so the log and declined result below run only when
     * opening, reading or building throws. An empty file counts as a failure.
     */
    override fun loadContent(context: Context) {
        var capturedError: Exception? = null
        try {
            context.assets.open(showOptions.fileName)
                .bufferedReader()
                .use {
                    val html = it.readText()
                    if (html.isEmpty()) {
                        throw IllegalStateException("html is empty")
                    }

                    val content = HtmlPageBuilder(
                        showOptions.projectId,
                        showOptions.publisher,
                        html,
                        showOptions.host,
                        showOptions.localization
                    ).buildHtml()
                    view?.onShowContent(content, "text/html", "utf-8")

                    return
                }
        } catch (e: Exception) {
            capturedError = e
        }

        Log.e("MRGSGDPR", "Couldn't read html file from assets: ${showOptions.fileName}", capturedError)
        onAgreementAccepted(isAccepted = false)
    }

    override fun onBackPressed() {
        onAgreementAccepted(isAccepted = false)
    }

    override fun onPageFinished() {
        view?.hideLoader()
    }

    override fun onAgreementAccepted(isAccepted: Boolean, withAdvertising: Boolean) {
        if (isDialogDismissed.compareAndSet(false, true)) {
            handler.post {
                // For example, acceptance with advertising sends RESULT_OK with
                // ADVERTISING_ACCEPT_RESULT true, and a back press sends RESULT_CANCELED with
                // false.
                val resultCode = if (isAccepted) Activity.RESULT_OK else Activity.RESULT_CANCELED
                val data = Bundle()
                data.putBoolean("ADVERTISING_ACCEPT_RESULT", withAdvertising)
                resultReceiver.send(resultCode, data)
                view?.closeDialog()
            }
        }
    }

    /**
     * Returning true stops the WebView from loading the link itself. If in-WebView links are
     * allowed, or no app resolves ACTION_VIEW, the link opens in MRGSWebViewActivity; otherwise
     * the system handler opens it. With no activity, nothing opens, but true is still returned.
     */
    override fun onOpenExternalLink(link: String): Boolean {
        Log.d("MRGSGDPR", "MRGSGDPRDialog - Opening external URL - $link")

        view?.getActivity()?.let { activity ->
            if (showOptions.isExternalLinksInWebViewAllowed) {
                MRGSWebViewActivity.start(activity, "GDPR", link)
            } else {
                val intent =
                    Intent(Intent.ACTION_VIEW, Uri.parse(link))
                if (intent.resolveActivity(activity.packageManager) == null) {
                    MRGSWebViewActivity.start(activity, "GDPR", link)
                } else {
                    activity.startActivity(intent)
                }
            }
        }

        return true
    }

    override fun onDetach() {
        view = null
    }
}
