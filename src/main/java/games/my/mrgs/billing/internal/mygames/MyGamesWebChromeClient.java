/*
 * Copies every JavaScript console message from the billing page into the debug log with its level,
 * while keeping the default console handling.
 */
package games.my.mrgs.billing.internal.mygames;

import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;

import games.my.mrgs.MRGSLog;

final class MyGamesWebChromeClient extends WebChromeClient {
    @Override
    public final boolean onConsoleMessage(ConsoleMessage message) {
        MRGSLog.d("MyGamesBillingWebChromeClient#onConsoleMessage " + String.format("%s - %s", message.messageLevel(), message.message()));
        return super.onConsoleMessage(message);
    }
}
