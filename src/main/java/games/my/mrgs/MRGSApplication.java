package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSApplicationImpl;

/**
 * The application the SDK runs for: its MRGS id and secret and its own version.
 */
public abstract class MRGSApplication {
    private static volatile MRGSApplication instance;

    @NonNull
    public static MRGSApplication getInstance() {
        // Double-checked locking: the first caller creates MRGSApplicationImpl, and volatile lets
        // other threads see it fully built.
        if (instance == null) {
            synchronized (MRGSApplication.class) {
                if (instance == null) {
                    instance = new MRGSApplicationImpl();
                }
            }
        }
        return instance;
    }

    public abstract String getAppId();

    public abstract String getAppSecret();

    /**
     * The versionName of the application package.
     */
    public abstract String getApplicationVersion();

    /**
     * The versionCode of the application package.
     */
    public abstract String getApplicationBuild();
}
