/*
 * Static accessors for the device identifiers and flags that requests carry. Each has/get pair
 * treats null and empty the same way through MRGSStringUtils.isNotEmpty. The values come from the
 * identifier wrappers, the system settings or the running MRGService instance. Within this class,
 * only getAndroidId checks isAnonymizationEnabled itself.
 */
package games.my.mrgs.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGService;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.identifier.AdvertisingIdClientWrapper;
import games.my.mrgs.internal.identifier.OpenUDID;
import games.my.mrgs.internal.identifier.VendorIdClientWrapper;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The device ids and flags requests carry. Ids that identify the user are left out while user
 * anonymization is on.
 */
public final class DeviceUtils {
    /**
     * Volatile so that a change made on one thread is seen by getAndroidId on other threads; while
     * it is true, getAndroidId gives null and hasAndroidId gives false.
     */
    public static volatile boolean isAnonymizationEnabled = false;

    private DeviceUtils() {
    }

    /**
     * The device id (OpenUDID); made and stored on first use, so it may touch storage.
     */
    @Nullable
    public static String getDeviceIdBlocking() {
        return OpenUDID.getInstance().getValue();
    }

    public static boolean hasAdvertisingId() {
        return MRGSStringUtils.isNotEmpty(getAdvertisingId());
    }

    @Nullable
    public static String getAdvertisingId() {
        return AdvertisingIdClientWrapper.getAdvertisingId();
    }

    public static boolean hasVendorId() {
        return MRGSStringUtils.isNotEmpty(getVendorId());
    }

    @Nullable
    public static String getVendorId() {
        return VendorIdClientWrapper.getVendorId();
    }

    public static boolean hasAndroidId() {
        return MRGSStringUtils.isNotEmpty(getAndroidId());
    }

    @Nullable
    @SuppressLint("HardwareIds")
    public static String getAndroidId() {
        final Context context = MRGService.getAppContext();
        // A missing application context also gives null here, rather than failing on the
        // getContentResolver call.
        if (isAnonymizationEnabled || context == null) {
            return null;
        }
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    public static boolean hasAppsFlyerId() {
        return MRGSStringUtils.isNotEmpty(getAppsFlyerId());
    }

    @Nullable
    public static String getAppsFlyerId() {
        // The cast requires the running instance to be an MRGServiceImpl; any other type would
        // throw ClassCastException.
        return ((MRGServiceImpl) MRGService.getInstance()).getAppsFlyerId();
    }

    /**
     * The test-device flag of the options the SDK was started with.
     */
    public static boolean isTestDevice() {
        return MRGService.getInstance().isTestDevice();
    }

    @NonNull
    public static Optional<String> getUserAgent(@NonNull Context context) {
        // The agent comes from the http.agent system property; the Optional is empty when that
        // property is unset.
        return Optional.ofNullable(System.getProperty("http.agent"));
    }

    public static boolean isPortraitOrientation(@NonNull Context context) {
        // Any orientation other than landscape counts as portrait, including an undefined one.
        return context.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
    }
}
