/*
 * Wraps the object from the server's answer and reads each flag from it on every call. A flag is
 * false when its key is missing. The two nested objects are wrapped once at construction and stay
 * null when absent. toJsonString returns the same JSON, which RemoteConfigImpl saves and later
 * turns back into a new MRGSConfig.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.Nullable;

import org.json.JSONObject;

/**
 * One remote config answer. Keys of the "response" object: newBillingAvailable,
 * afAdRevenueReportingEnabled, useLocaleForMyGames (booleans), ironSource and ironSourceAdapter
 * (objects; the adapter one holds loadWhileShow).
 */
public final class MRGSConfig {
    private final JSONObject json;
    private final IronSourceConfig ironSourceConfig;
    private final IronSourceAdapterConfig ironSourceAdapterConfig;

    MRGSConfig(JSONObject json) {
        this.json = json;
        // optJSONObject gives null for a missing key or a non-object value, so e.g. a string there
        // leaves the getter null.
        JSONObject ironSource = json.optJSONObject("ironSource");
        this.ironSourceConfig = ironSource != null ? new IronSourceConfig(ironSource) : null;
        JSONObject adapter = json.optJSONObject("ironSourceAdapter");
        this.ironSourceAdapterConfig = adapter != null ? new IronSourceAdapterConfig(adapter) : null;
    }

    @Nullable
    public IronSourceConfig getIronSourceConfig() {
        return ironSourceConfig;
    }

    @Nullable
    public IronSourceAdapterConfig getIronSourceAdapterConfig() {
        return ironSourceAdapterConfig;
    }

    public boolean isAfAdRevenueReportingEnabled() {
        return json.optBoolean("afAdRevenueReportingEnabled", false);
    }

    public boolean isNewBillingAvailable() {
        return json.optBoolean("newBillingAvailable", false);
    }

    public boolean shouldUseLocaleForMyGames() {
        return json.optBoolean("useLocaleForMyGames", false);
    }

    /**
     * The text saved for later runs; parsing it gives an equal config.
     */
    String toJsonString() {
        return json.toString();
    }

    @Override
    public String toString() {
        return "MRGSConfig" + json;
    }
}
