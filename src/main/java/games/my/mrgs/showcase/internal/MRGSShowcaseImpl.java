/*
 * Tracks one showcase request at a time, with all state guarded by the instance lock. loadContent
 * sets loading and sends the check; processContentCheck or onRequestFailure then clears loading
 * and records the answer or the error. A failure leaves content from an earlier success in place,
 * so getContent and getLastError can both be non-null.
 */
package games.my.mrgs.showcase.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.showcase.MRGSShowcase;

/**
 * Asks the server for the showcase (an iuas_check_campaign marked "showcase") and keeps the
 * answer.
 */
public final class MRGSShowcaseImpl extends MRGSShowcase {
    private MRGSMap content;
    private String lastError;
    private boolean loading;

    /**
     * Sends the check unless one is running or, without force, content is already here.
     */
    public synchronized void loadContent(boolean force) {
        // Example: with content already loaded, loadContent(false) returns at once while
        // loadContent(true) sends again; neither call sends while loading is true.
        if (loading || (content != null && !force)) {
            return;
        }
        loading = true;
        MRGSLog.d("MRGSShowcase loadContent");
        final MRGSMap sendingParams = new MRGSMap("showcase", 1).addObject("SEND_NOW", true).addObject("DONT_RESEND", true);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", "iuas_check_campaign"))
                .addObject("POST", new MRGSMap("showcase", 1))
                .addObject("SENDING_PARAMS", sendingParams));
    }

    public synchronized void processContentCheck(MRGSMap response) {
        MRGSLog.d("MRGSShowcase content: " + response);
        loading = false;
        content = response;
        // A success clears the error left by an earlier failed attempt.
        lastError = null;
    }

    public synchronized void onRequestFailure(@Nullable MRGSMap data, String error, MRGSMap sendingParams) {
        MRGSLog.error("MRGSShowcase request failed: " + error);
        loading = false;
        lastError = error;
    }

    public synchronized void onConfigUpdated(MRGSConfig config) {
        MRGSLog.d("MRGSShowcase config updated");
    }

    @Nullable
    synchronized MRGSMap getContent() {
        return content;
    }

    @Nullable
    synchronized String getLastError() {
        return lastError;
    }
}
