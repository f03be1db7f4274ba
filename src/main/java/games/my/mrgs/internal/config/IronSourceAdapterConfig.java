/*
 * Reads loadWhileShow once from the JSON; it is false when the key is missing or not readable as a
 * boolean.
 */
package games.my.mrgs.internal.config;

import org.json.JSONObject;

/**
 * Remote settings of the ironSource custom adapter.
 */
public final class IronSourceAdapterConfig {
    private final boolean loadWhileShow;

    IronSourceAdapterConfig(JSONObject json) {
        this.loadWhileShow = json.optBoolean("loadWhileShow", false);
    }

    public boolean isLoadWhileShow() {
        return loadWhileShow;
    }
}
