/*
 * Watches the billing page's navigation and ends the flow when the server redirects to one of two
 * 400 pages, telling the owning MyGamesBillingActivity to finish with invalid params; SSL errors
 * are only logged before the default handling runs.
 */
package games.my.mrgs.billing.internal.mygames;

import android.net.http.SslError;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import games.my.mrgs.MRGSLog;

final class MyGamesWebViewClient extends WebViewClient {

    private final BillingWebCallback callback;

    MyGamesWebViewClient(BillingWebCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        String message = "ssl error";
        if (error != null)
            message = "ssl error with code: " + error.getPrimaryError();
        MRGSLog.error("MyGamesBillingWebViewClient#onReceivedSslError: " + message);

        // The default WebViewClient handling cancels the load, so a page with an SSL error is not
        // shown.
        super.onReceivedSslError(view, handler, error);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView view, String url) {

        // the server redirects to its 400 page when the web params are invalid
        if (url != null && (url.startsWith("https://billing.example/pub/400.html") || url.startsWith("https://billing-dev.example/pub/400.html"))) {
            ((MyGamesBillingActivity) callback).finishWithInvalidParams();
            // Returning true keeps the WebView from loading the error page; the cast above
            // requires the callback to be a MyGamesBillingActivity.
            return true;
        }

        return false;
    }

    /**
     * Declares no methods; it only types the constructor argument.
     */
    interface BillingWebCallback {
    }
}
