package games.my.mrgs.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The consent (GDPR) hash of this device and application, kept in user defaults once made.
 */
public final class MRGSIDCache {
    private static final String KEY_GDPR_HASH = "MRGSGDPRHash";

    private MRGSIDCache() {
    }

    @NonNull
    public static Optional<String> getGDPRHash() {
        final String hash = MRGS.getUserDefaults(KEY_GDPR_HASH, "");
        // An empty stored value counts as no hash.
        return MRGSStringUtils.isEmpty(hash) ? Optional.<String>empty() : Optional.of(hash);
    }

    /**
     * The kept hash; made from the device id and the app id when there is none yet.
     */
    @NonNull
    public static synchronized String generateGDRPHash() {
        // Synchronized, so concurrent first calls compute and store the hash only once.
        final Optional<String> kept = getGDPRHash();
        if (kept.isPresent()) {
            return kept.get();
        }
        // Blocks until the device id is ready. Once stored, the hash stays fixed even if the app
        // id changes later.
        final String hash = MRGS.md5(DeviceUtils.getDeviceIdBlocking() + ":" + MRGSApplication.getInstance().getAppId());
        MRGS.setUserDefaults(KEY_GDPR_HASH, hash);
        return hash;
    }
}
