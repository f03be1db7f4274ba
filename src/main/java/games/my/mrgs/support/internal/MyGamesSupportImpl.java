/*
 * Sends profile requests and routes their answers back. sendProfileRequest numbers each request,
 * stores its listener in a concurrent map under that number and puts the number into
 * SENDING_PARAMS. onProfileAnswer reads the number back from the params, removes the listener and
 * calls it on the UI thread. openUrl starts a view intent for a support page, from the current
 * activity or, without one, from the application context.
 */
package games.my.mrgs.support.internal;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.utils.MRGSThreadUtil;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Sends the profile requests of the application and opens support pages.
 */
public final class MyGamesSupportImpl {
    static final String DELETE_PROFILE = "support_deleteProfile";
    static final String CANCEL_PROFILE_DELETION = "support_cancelProfileDeletion";

    private final String appId;
    private final MRGSHost host;
    private final Map<String, MRGSMyGamesSupport.OnProfileListener> listeners = new ConcurrentHashMap<>();
    /**
     * Gives each request its own key, "1", "2" and so on, so that answers to overlapping requests
     * reach their own listeners.
     */
    private final AtomicInteger requests = new AtomicInteger();

    public MyGamesSupportImpl(String appId, MRGSHost host) {
        this.appId = appId;
        this.host = host;
    }

    void sendProfileRequest(String action, MRGSMyGamesSupport.OnProfileListener listener) {
        MRGSLog.d("MRGSMyGamesSupport " + action + " for " + appId + " at " + host.getHost());
        final String request = String.valueOf(requests.incrementAndGet());
        listeners.put(request, listener);
        MRGSTransferManager.addToSendingBuffer(new MRGSMap("GET", new MRGSMap("action", action))
                .addObject("POST", new MRGSMap())
                .addObject("SENDING_PARAMS", new MRGSMap("SEND_NOW", true).addObject("DONT_RESEND", true)
                        .addObject("profileRequest", request)));
    }

    /**
     * The answer to a profile request: the listener of that request learns whether it went through.
     */
    public void onProfileAnswer(String action, MRGSMap params, @Nullable String error) {
        // Removing the entry makes each listener fire at most once. An answer whose key is unknown
        // or already used finds no listener and is only logged; a missing profileRequest becomes
        // the key "null".
        final MRGSMyGamesSupport.OnProfileListener listener = listeners.remove(String.valueOf(params.getFromPath("SENDING_PARAMS", "profileRequest")));
        MRGSLog.d("MRGSMyGamesSupport " + action + " answered, error: " + error);
        if (listener != null) {
            // A server error becomes MRGSError code 2 carrying the error text; success passes
            // null.
            MRGSThreadUtil.runOnUiThread(() -> listener.onResult(error == null ? null : new MRGSError(2, error)));
        }
    }

    void openUrl(String url) {
        final Activity activity = MRGService.getInstance().getCurrentActivity();
        final Context context = activity != null ? activity : MRGService.getAppContext();
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        if (activity == null) {
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK, or
            // Android throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            MRGSLog.error("MRGSMyGamesSupport couldn't open " + url, e);
        }
    }
}
