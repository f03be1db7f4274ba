/*
 * Wraps a thread's uncaught-exception handler so a crash is logged with its stack trace before the
 * earlier handler runs. Subscribing a thread whose handler is already a CrashHandler does nothing.
 */
package games.my.mrgs;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * Logs uncaught exceptions of subscribed threads, then passes them to the handler the thread
 * had before.
 */
public final class MRGSCrashReports {
    private MRGSCrashReports() {
    }

    public static void subscribe(@NonNull Thread thread) {
        // When no handler was set, getUncaughtExceptionHandler returns the thread's group, so that
        // group still handles the crash after logging.
        final Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
        if (previous instanceof CrashHandler) {
            return;
        }
        thread.setUncaughtExceptionHandler(new CrashHandler(previous));
    }

    private static final class CrashHandler implements Thread.UncaughtExceptionHandler {
        private final Thread.UncaughtExceptionHandler previous;

        CrashHandler(Thread.UncaughtExceptionHandler previous) {
            this.previous = previous;
        }

        @Override
        public void uncaughtException(@NonNull Thread thread, @NonNull Throwable throwable) {
            MRGSLog.error("Uncaught exception in thread " + thread.getName() + ": " + Log.getStackTraceString(throwable));
            if (previous != null) {
                previous.uncaughtException(thread, throwable);
            }
        }
    }
}
