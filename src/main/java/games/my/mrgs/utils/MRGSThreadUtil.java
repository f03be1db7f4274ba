/*
 * Runs work either on a shared pool of background daemon threads or on the main thread.
 * invokeInBackground and getExecutor use the same cached pool. runOnUiThread runs a task inline
 * when already on the main thread; otherwise it posts the task through a main-Looper Handler that
 * is created on first use.
 */
package games.my.mrgs.utils;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Background and main-thread execution.
 */
public final class MRGSThreadUtil {
    /**
     * A cached pool makes threads as needed and reuses idle ones. Each thread is named
     * MRGSBackground and marked daemon, so it does not keep the JVM alive.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(runnable -> {
        final Thread thread = new Thread(runnable, "MRGSBackground");
        thread.setDaemon(true);
        return thread;
    });
    /**
     * volatile, so a Handler created on one thread is visible to the others.
     */
    private static volatile Handler mainHandler;

    private MRGSThreadUtil() {
    }

    public static void invokeInBackground(@NonNull Runnable runnable) {
        EXECUTOR.execute(runnable);
    }

    /**
     * Runs now when called on the main thread, else posts to it.
     */
    public static void runOnUiThread(@NonNull Runnable runnable) {
        // On the main thread the task finishes before this call returns. From any other thread it
        // runs later, in the main queue's order.
        if (isMainThread()) {
            runnable.run();
        } else {
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
            mainHandler.post(runnable);
        }
    }

    @NonNull
    public static Executor getExecutor() {
        return EXECUTOR;
    }

    public static boolean isMainThread() {
        return Looper.myLooper() == Looper.getMainLooper();
    }
}
