package games.my.mrgs.internal.identifier;

import android.content.Context;

import androidx.annotation.Nullable;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Reads an advertising id from the store's id service.
 */
public interface IdClient {
    /**
     * Ids the services give when tracking is not allowed.
     */
    Set<String> INVALID_IDS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "00000000-0000-0000-0000-000000000000", "0000-0000", "")));

    /**
     * The id and its tracking flag, or null when the service is absent or gives none. Blocks, so
     * it is called off the main thread.
     */
    @Nullable
    Info getInfo(Context context);

    /**
     * Holds an id and its tracking flag, set once. The id may be null when the service returned
     * none.
     */
    final class Info {
        private final String id;
        private final boolean limitAdTrackingEnabled;

        public Info(String id, boolean limitAdTrackingEnabled) {
            this.id = id;
            this.limitAdTrackingEnabled = limitAdTrackingEnabled;
        }

        public String getId() {
            return id;
        }

        public boolean isLimitAdTrackingEnabled() {
            return limitAdTrackingEnabled;
        }
    }
}
