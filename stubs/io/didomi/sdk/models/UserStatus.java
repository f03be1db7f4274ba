// Stands in for the Didomi consent SDK's user status (not served by any registry).
package io.didomi.sdk.models;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A snapshot of the user's choices: purposes and vendors, each enabled or disabled (neither when
 * the user has not chosen yet).
 */
public class UserStatus {

    public static class Ids {
        private final Set<String> enabled;
        private final Set<String> disabled;

        public Ids(Set<String> enabled, Set<String> disabled) {
            this.enabled = Collections.unmodifiableSet(new LinkedHashSet<>(enabled));
            this.disabled = Collections.unmodifiableSet(new LinkedHashSet<>(disabled));
        }

        public Set<String> getEnabled() {
            return enabled;
        }

        public Set<String> getDisabled() {
            return disabled;
        }

        @Override
        public String toString() {
            return "{enabled=" + enabled + ", disabled=" + disabled + "}";
        }
    }

    private final Ids purposes;
    private final Ids vendors;

    public UserStatus(Ids purposes, Ids vendors) {
        this.purposes = purposes;
        this.vendors = vendors;
    }

    public Ids getPurposes() {
        return purposes;
    }

    public Ids getVendors() {
        return vendors;
    }

    @Override
    public String toString() {
        return "UserStatus{purposes=" + purposes + ", vendors=" + vendors + "}";
    }
}
