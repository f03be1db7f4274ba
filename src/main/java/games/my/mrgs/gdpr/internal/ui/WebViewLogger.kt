package games.my.mrgs.gdpr.internal.ui

import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

/**
 * Writes the page's console messages to the log under [tag].
 */
internal class WebViewLogger(private val tag: String) : WebChromeClient() {

    /**
     * Returning true marks the message as handled, so WebView does not also log it itself.
     */
    override fun onConsoleMessage(message: ConsoleMessage): Boolean {
        Log.d(tag, "${message.sourceId()}:${message.lineNumber()} ${message.message()}")
        return true
    }
}
