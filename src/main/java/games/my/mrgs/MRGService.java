package games.my.mrgs;

import android.app.Activity;
import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Collections;
import java.util.List;

/**
 * Entry point of the SDK: starts it and gives access to its state.
 */
public abstract class MRGService {
    private static volatile MRGService instance;

    /**
     * The one service object of the process, created on first use.
     */
    @NonNull
    public static MRGService getInstance() {
        // Double-checked locking: volatile makes the fully built MRGServiceImpl visible to threads
        // that see instance non-null without taking the lock.
        if (instance == null) {
            synchronized (MRGService.class) {
                if (instance == null) {
                    instance = new MRGServiceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Starts the SDK without extra module params and without a server data delegate.
     */
    public static void service(@NonNull Context context, @NonNull MRGServiceParams params) {
        // An empty module list, not null, is passed on.
        MRGServiceImpl.service(context, params, Collections.<MRGSModuleParams>emptyList(), null);
    }

    public static void service(@NonNull Context context, @NonNull MRGServiceParams params,
                               @Nullable List<MRGSModuleParams> modules,
                               @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, params, modules, delegate);
    }

    /**
     * Starts the SDK from the MRGService.xml config in the assets.
     */
    public static void service(@NonNull Context context, @NonNull String appId, @NonNull String appSecret,
                               @Nullable MRGSServerData.MRGSServerDataDelegate delegate) {
        MRGServiceImpl.service(context, appId, appSecret, delegate);
    }

    /**
     * The application context the SDK was started with. Before the start the running
     * application is looked up, so storage works from the first call.
     */
    public static Context getAppContext() {
        // The cast holds because getInstance only ever creates an MRGServiceImpl.
        final MRGServiceImpl impl = (MRGServiceImpl) getInstance();
        if (impl.getContext() == null) {
            try {
                // ActivityThread.currentApplication is not public API, so it is reached by
                // reflection; when it fails, the error is logged and the returned context can
                // still be null.
                final Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app instanceof Context) {
                    MRGServiceImpl.setAppContext((Context) app);
                }
            } catch (Exception e) {
                MRGSLog.error("MRGService#getAppContext: no application found", e);
            }
        }
        return impl.getContext();
    }

    /**
     * Points the SDK at another server host.
     */
    public abstract void setHost(String host);

    public abstract boolean isInitialized();

    public abstract boolean isDebuggable();

    public abstract boolean isTestDevice();

    public abstract boolean isCrashReportEnabled();

    /**
     * Server time in seconds, 0 before the start.
     */
    public abstract int getServerTime();

    @Nullable
    public abstract Activity getCurrentActivity();

    public abstract boolean isAppActive();

    public abstract void checkIntegration();

    public abstract void checkIntegration(@Nullable Consumer<MRGSIntegrationCheckResult> callback);
}
