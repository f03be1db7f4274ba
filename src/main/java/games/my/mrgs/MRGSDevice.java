package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.DeviceImpl;

/**
 * The device the application runs on.
 */
public abstract class MRGSDevice {
    private static volatile MRGSDevice instance;

    public interface CallbackOpenUDID {
        void result(String openUDID);
    }

    @NonNull
    public static MRGSDevice getInstance() {
        // Double-checked locking: the first call creates DeviceImpl, and volatile lets other
        // threads see it fully built.
        if (instance == null) {
            synchronized (MRGSDevice.class) {
                if (instance == null) {
                    instance = new DeviceImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Hands the device id to callback (on the calling thread).
     */
    public abstract void getOpenUDID(@NonNull CallbackOpenUDID callback);

    /**
     * True once the advertising id has been read (or found missing).
     */
    public abstract boolean isAdvertisingIdSet();

    public abstract String getAdvertisingId();

    /**
     * 0 without a network, 1 on Wi-Fi or Ethernet, 2 on any other network.
     */
    public abstract int getReachability();

    public abstract String getName();

    public abstract String getModel();

    public abstract String getPlatform();

    public abstract String getSystemVersion();

    public abstract String getCountry();

    public abstract String getLanguage();

    /**
     * Total device memory, in megabytes.
     */
    public abstract long getHwMemoryMax();

    /**
     * Memory the application used at the last measure, in megabytes.
     */
    public abstract long getHwMemoryUse();

    public abstract int getApplicationWidth();

    public abstract int getApplicationHeight();
}
