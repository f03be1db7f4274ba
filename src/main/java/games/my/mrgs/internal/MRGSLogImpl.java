/*
 * Every call writes one line to Logcat under MRGSLog.TAG. The same text is then forwarded to the
 * optional MRGSLogger, if one is set. One shared instance holds that logger, replaceable at any
 * time through setLogger.
 */
package games.my.mrgs.internal;

import android.util.Log;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.logger.MRGSLogger;

/**
 * Sends every SDK log line to android.util.Log and to the logger set at the start.
 */
public final class MRGSLogImpl {
    private static final MRGSLogImpl INSTANCE = new MRGSLogImpl();

    private volatile MRGSLogger logger;

    private MRGSLogImpl() {
    }

    public static MRGSLogImpl getInstance() {
        return INSTANCE;
    }

    public void setLogger(@Nullable MRGSLogger logger) {
        this.logger = logger;
    }

    public void log(int priority, String message, @Nullable Throwable throwable) {
        // A null message is logged as "null".
        final String text = String.valueOf(message);
        if (throwable != null) {
            Log.println(priority, MRGSLog.TAG, text + '\n' + Log.getStackTraceString(throwable));
        } else {
            Log.println(priority, MRGSLog.TAG, text);
        }

        // Reads the volatile field once, so a concurrent setLogger(null) cannot clear it between
        // the null check and the call.
        final MRGSLogger current = logger;
        if (current != null) {
            // The logger receives the throwable's toString only, not its stack trace.
            current.log(priority, throwable != null ? text + " " + throwable : text);
        }
    }
}
