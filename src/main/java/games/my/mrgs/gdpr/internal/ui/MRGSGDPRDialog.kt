/*
 * A DialogFragment that hosts the agreement WebView and serves as the view for GdprPresenter. show
 * passes the options and result receiver as parcelable arguments, and onCreate builds the
 * presenter from them. onCreateView builds a WebView with a centred progress bar, and
 * onViewCreated asks the presenter to load content. The WebView stays invisible until the page
 * finishes, when hideLoader swaps it in. onDestroyView detaches and drops the presenter, so later
 * presenter callbacks no longer touch this fragment.
 */
package games.my.mrgs.gdpr.internal.ui

import android.app.Activity
import android.app.Dialog
import android.app.DialogFragment
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import games.my.mrgs.gdpr.R
import games.my.mrgs.gdpr.internal.ShowOptions
import games.my.mrgs.gdpr.internal.utils.applyFullScreenMode
import games.my.mrgs.gdpr.internal.utils.hide
import games.my.mrgs.gdpr.internal.utils.show

internal class MRGSGDPRDialog : DialogFragment(), Contract.View {

    companion object {

        /**
         * Shared with GdprWebViewProcessor, which waits this long after an about:blank navigation
         * before reporting the decision.
         */
        const val DISMISS_DELAY: Long = 128 // msec delay before dismissing
        private const val TAG = "MRGSGDPR"
        private const val ARG_RECEIVER = "receiver"
        private const val ARG_SHOW_OPTIONS = "show_options"

        fun show(activity: Activity, showOptions: ShowOptions, receiver: ResultReceiver) {
            val dialog = MRGSGDPRDialog()
            val args = Bundle()
            args.putParcelable(ARG_RECEIVER, receiver)
            args.putParcelable(ARG_SHOW_OPTIONS, showOptions)
            dialog.arguments = args
            dialog.show(activity.fragmentManager, TAG)
        }
    }

    /**
     * Created in onCreate and cleared in onDestroyView. onCreateView and onViewCreated use it with
     * !!, so they depend on that order.
     */
    private var presenter: Contract.Presenter? = null

    private val handler = Handler(Looper.getMainLooper())

    private lateinit var webView: WebView
    private lateinit var progressBar: ProgressBar

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.d(TAG, "MRGSGDPRDialog#onCreate")
        presenter = GdprPresenter(
            this,
            requireNotNull(arguments!!.getParcelable<ShowOptions>(ARG_SHOW_OPTIONS)),
            requireNotNull(arguments!!.getParcelable<ResultReceiver>(ARG_RECEIVER))
        )
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Back presses go to the presenter, which reports a decline and closes the dialog, instead
        // of the default cancel.
        return object : Dialog(activity!!, R.style.GDPRTheme) {
            override fun onBackPressed() {
                presenter?.onBackPressed()
            }
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val context = inflater.context
        val rootView = FrameLayout(context)
        rootView.setBackgroundColor(presenter!!.backgroundColor)
        // Reapplies full-screen mode each time the window focus changes.
        rootView.viewTreeObserver.addOnWindowFocusChangeListener {
            applyFullScreenMode(this)
        }

        val webView = WebView(rootView.context)
        // Kept invisible until hideLoader reveals it after the page finishes loading.
        webView.visibility = View.INVISIBLE
        webView.layoutParams = FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT)
        webView.isVerticalScrollBarEnabled = true
        webView.isHorizontalScrollBarEnabled = false
        // Page navigation, completion and load errors reach the presenter through this client.
        webView.webViewClient = GdprWebViewProcessor(presenter!!)
        webView.webChromeClient = WebViewLogger(TAG)
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            minimumFontSize = 1
            minimumLogicalFontSize = 1
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                safeBrowsingEnabled = false
            }
        }
        this.webView = webView
        rootView.addView(webView)

        val progressBar = ProgressBar(rootView.context)
        progressBar.visibility = View.VISIBLE
        progressBar.layoutParams = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        this.progressBar = progressBar
        rootView.addView(progressBar)

        return rootView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        presenter!!.loadContent(activity!!)
    }

    override fun onShowContent(content: String, mimeType: String, encoding: String) {
        webView.loadDataWithBaseURL(null, content, mimeType, encoding, null)
    }

    override fun hideLoader() {
        // Runs on the main thread 50 ms after a page finishes. It swaps the progress bar for the
        // WebView, and a repeated call only repeats the same swap.
        handler.postDelayed({
            progressBar.hide()
            webView.show()
        }, 50)
    }

    override fun closeDialog() {
        webView.stopLoading()
        if (dialog == null) {
            // no dialog window attached, dismiss as a plain fragment
            showsDialog = false
        }
        // State loss is allowed because closeDialog runs from a posted callback that may arrive
        // after the activity has saved its state.
        dismissAllowingStateLoss()
    }

    /**
     * Nothing is saved, not even the dialog state that the superclass would normally store.
     */
    override fun onSaveInstanceState(outState: Bundle) {}

    override fun onDestroyView() {
        presenter?.onDetach()
        presenter = null
        super.onDestroyView()
    }
}
