/*
 * Holds the advertising id for the app's store platform, together with the id client chosen to
 * read it. init picks the client for the platform, clears the cached state and, unless
 * anonymization is on, starts one background read that stores its result in the shared volatile
 * fields. isFetched turns true when that read ends, whether or not it found an id, and
 * getAdvertisingId then returns the id or null. With anonymization on, init marks the read as done
 * at once and getAdvertisingId gives null whatever the field holds. Callers that need the id call
 * init first and wait for isFetched before reading it.
 */
package games.my.mrgs.internal.identifier;

import android.content.Context;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.utils.MRGSThreadUtil;

/**
 * The advertising id of the platform's store: Google Play services and Huawei HMS through their
 * id clients when the app ships them, Amazon through the system settings. Read once in the
 * background at the start; nothing is read while user anonymization is on.
 */
public final class AdvertisingIdClientWrapper {
    /**
     * Starts as Google's client until init sets the one for the platform, so getClient returns a
     * client even before init runs.
     */
    private static volatile IdClient client = new ReflectionIdClient("com.google.android.gms.ads.identifier.AdvertisingIdClient");
    private static volatile boolean anonymizationEnabled = false;
    private static volatile boolean fetched = false;
    private static volatile String advertisingId = null;

    private AdvertisingIdClientWrapper() {
    }

    /**
     * The flag, the client and the cleared id are all set before the background task starts. The
     * task therefore uses the new client, and an id left over from an earlier init is not
     * returned.
     */
    public static void init(@NonNull MRGSPlatform platform, boolean anonymizationEnabled) {
        AdvertisingIdClientWrapper.anonymizationEnabled = anonymizationEnabled;
        client = clientFor(platform);
        fetched = false;
        advertisingId = null;
        if (anonymizationEnabled) {
            fetched = true;
            return;
        }
        // The context is read on the calling thread. When it is null the task still runs, gets no
        // info and only marks the read as done.
        final Context context = MRGService.getAppContext();
        MRGSThreadUtil.invokeInBackground(() -> {
            try {
                final IdClient.Info info = context != null ? client.getInfo(context) : null;
                // Ids listed in IdClient.INVALID_IDS leave advertisingId null. The limit-tracking
                // flag is not checked here.
                if (info != null && !IdClient.INVALID_IDS.contains(info.getId())) {
                    advertisingId = info.getId();
                }
            } catch (Throwable e) {
                MRGSLog.d("AdvertisingIdClientWrapper: no advertising id, " + e);
            } finally {
                // Runs in finally, so isFetched turns true even when the read failed.
                fetched = true;
            }
        });
    }

    @NonNull
    public static IdClient getClient() {
        return client;
    }

    /**
     * True once the id read has finished, whatever it found.
     */
    public static boolean isFetched() {
        return fetched;
    }

    @Nullable
    public static String getAdvertisingId() {
        // The flag is checked again at read time, so an id stored earlier is hidden while
        // anonymization is on.
        return anonymizationEnabled ? null : advertisingId;
    }

    private static IdClient clientFor(MRGSPlatform platform) {
        switch (platform) {
            case AMAZON:
                return new AmazonIdClient();
            case HUAWEI:
                return new ReflectionIdClient("com.huawei.hms.ads.identifier.AdvertisingIdClient");
            default:
                return new ReflectionIdClient("com.google.android.gms.ads.identifier.AdvertisingIdClient");
        }
    }

    /**
     * Calls the static getAdvertisingIdInfo(Context) of the given class, whose result has getId()
     * and isLimitAdTrackingEnabled().
     */
    private static final class ReflectionIdClient implements IdClient {
        private final String className;

        ReflectionIdClient(String className) {
            this.className = className;
        }

        @Nullable
        @Override
        public Info getInfo(Context context) {
            try {
                // Reflection lets this code run without the Play services or HMS library on the
                // classpath. A missing class ends in the ClassNotFoundException branch below.
                final Object info = Class.forName(className).getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
                if (info == null) {
                    return null;
                }
                final String id = (String) info.getClass().getMethod("getId").invoke(info);
                // A null Boolean counts as not limited.
                final Boolean limited = (Boolean) info.getClass().getMethod("isLimitAdTrackingEnabled").invoke(info);
                return new Info(id, limited != null && limited);
            } catch (ClassNotFoundException e) {
                MRGSLog.d("AdvertisingIdClientWrapper: " + className + " is not in the application");
                return null;
            } catch (Exception e) {
                MRGSLog.d("AdvertisingIdClientWrapper: couldn't read advertising id: " + e);
                return null;
            }
        }
    }

    private static final class AmazonIdClient implements IdClient {
        @Nullable
        @Override
        public Info getInfo(Context context) {
            // On the AMAZON platform the id comes from secure settings. A missing key gives null
            // and so no Info. A missing limit flag defaults to 0, which means not limited.
            final String id = Settings.Secure.getString(context.getContentResolver(), "advertising_id");
            if (id == null) {
                return null;
            }
            final boolean limited = Settings.Secure.getInt(context.getContentResolver(), "limit_ad_tracking", 0) != 0;
            return new Info(id, limited);
        }
    }
}
