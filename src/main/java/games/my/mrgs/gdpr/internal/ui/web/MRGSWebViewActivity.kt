/*
 * start packs the title and URL into intent extras and launches the activity. onCreate reads those
 * extras back and builds a WebView in code. It sets a plain WebViewClient so followed links load
 * in that view rather than in a browser, enables JavaScript and loads the URL.
 */
package games.my.mrgs.gdpr.internal.ui.web

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Shows one web page inside the app; links keep opening in the same view.
 */
class MRGSWebViewActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing title extra becomes an empty window title.
        title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        val webView = WebView(this)
        webView.webViewClient = WebViewClient()
        webView.settings.javaScriptEnabled = true
        setContentView(webView)
        webView.loadUrl(intent.getStringExtra(EXTRA_URL).orEmpty())
    }

    companion object {
        private const val EXTRA_TITLE = "title"
        private const val EXTRA_URL = "url"

        @JvmStatic
        fun start(context: Context, title: String?, url: String) {
            val intent = Intent(context, MRGSWebViewActivity::class.java)
                .putExtra(EXTRA_TITLE, title)
                .putExtra(EXTRA_URL, url)
            // Starting an activity from a context that is not an Activity, such as the application
            // context, requires FLAG_ACTIVITY_NEW_TASK.
            if (context !is Activity) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(intent)
        }
    }
}
