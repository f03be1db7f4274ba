/*
 * Answers device queries from Build, the default Locale and system services reached through the
 * SDK's application context. When that context is missing, the screen and network answers fall
 * back to 0, and memory falls back to runtime heap figures. Memory values are whole megabytes. The
 * application's memory use is measured once and cached until updateHwMemoryUse runs again.
 */
package games.my.mrgs.internal;

import android.app.ActivityManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSDevice;
import games.my.mrgs.MRGService;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.util.Locale;

public final class DeviceImpl extends MRGSDevice {
    /**
     * Divisor from bytes to megabytes; for example, 3 221 225 472 bytes / 1 048 576 gives 3072.
     */
    private static final long MB = 1024L * 1024L;

    /**
     * A value of -1 means not measured yet. The field is volatile so a value written on one thread
     * is seen on others.
     */
    private volatile long hwMemoryUse = -1;

    @Override
    public void getOpenUDID(@NonNull CallbackOpenUDID callback) {
        // The callback runs on the calling thread before getOpenUDID returns.
        callback.result(DeviceUtils.getDeviceIdBlocking());
    }

    @Override
    public boolean isAdvertisingIdSet() {
        return AdvertisingIdClientWrapper.isFetched();
    }

    @Override
    public String getAdvertisingId() {
        final String id = DeviceUtils.getAdvertisingId();
        // A null advertising id is returned as an empty string.
        return id != null ? id : "";
    }

    @Override
    @SuppressWarnings("deprecation")
    public int getReachability() {
        // Returns 0 for no connection or no context, 1 for Wi-Fi or Ethernet, and 2 for any other
        // connected type, such as mobile data.
        final Context context = MRGService.getAppContext();
        if (context == null) {
            return 0;
        }
        final ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkInfo network = manager != null ? manager.getActiveNetworkInfo() : null;
        if (network == null || !network.isConnected()) {
            return 0;
        }
        final int type = network.getType();
        return type == ConnectivityManager.TYPE_WIFI || type == ConnectivityManager.TYPE_ETHERNET ? 1 : 2;
    }

    @Override
    public String getName() {
        return Build.DEVICE;
    }

    @Override
    public String getModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public String getPlatform() {
        return "Android";
    }

    @Override
    public String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getCountry() {
        return Locale.getDefault().getCountry();
    }

    @Override
    public String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    @Override
    public long getHwMemoryMax() {
        final Context context = MRGService.getAppContext();
        // Without an ActivityManager, the result is the JVM heap limit rather than the device's
        // total RAM, so the two branches measure different things.
        final ActivityManager manager = context != null ? (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE) : null;
        if (manager == null) {
            return Runtime.getRuntime().maxMemory() / MB;
        }
        final ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        manager.getMemoryInfo(info);
        return info.totalMem / MB;
    }

    @Override
    public long getHwMemoryUse() {
        // Only the first call measures; later calls return the cached value.
        if (hwMemoryUse < 0) {
            updateHwMemoryUse();
        }
        return hwMemoryUse;
    }

    /**
     * Measures the memory the application uses now.
     */
    public void updateHwMemoryUse() {
        final Runtime runtime = Runtime.getRuntime();
        // Heap in use is allocated minus free; for example, 64 MB total with 16 MB free gives 48.
        hwMemoryUse = (runtime.totalMemory() - runtime.freeMemory()) / MB;
    }

    @Override
    public int getApplicationWidth() {
        final Context context = MRGService.getAppContext();
        // Both dimensions come from the resources' display metrics in pixels, and are 0 without a
        // context.
        return context != null ? context.getResources().getDisplayMetrics().widthPixels : 0;
    }

    @Override
    public int getApplicationHeight() {
        final Context context = MRGService.getAppContext();
        return context != null ? context.getResources().getDisplayMetrics().heightPixels : 0;
    }
}
