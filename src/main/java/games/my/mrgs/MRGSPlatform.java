package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * The store the application is built for.
 */
public enum MRGSPlatform {
    ANDROID("Android"),
    AMAZON("Amazon"),
    HUAWEI("Huawei"),
    SAMSUNG("Samsung"),
    FACEBOOK_CLOUD("FacebookCloud"),
    ONESTORE("OneStore"),
    RSTORE("RStore");

    @NonNull
    public final String platformName;

    MRGSPlatform(@NonNull String platformName) {
        this.platformName = platformName;
    }

    /**
     * The platform with this name (case-insensitive) or constant name.
     *
     * @throws IllegalArgumentException for any other text.
     */
    @NonNull
    public static MRGSPlatform from(@Nullable String name) {
        for (MRGSPlatform platform : values()) {
            // Either spelling matches in any case, so "OneStore", "onestore" and "ONESTORE" all
            // give ONESTORE.
            if (platform.platformName.equalsIgnoreCase(name) || platform.name().equalsIgnoreCase(name)) {
                return platform;
            }
        }
        // A null name matches nothing, as equalsIgnoreCase(null) is false, so it also ends here.
        throw new IllegalArgumentException("Unknown MRGSPlatform: " + name);
    }
}
