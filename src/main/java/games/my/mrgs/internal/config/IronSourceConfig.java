package games.my.mrgs.internal.config;

import org.json.JSONObject;

/**
 * The ironSource part of the remote config, as the server sent it.
 */
public final class IronSourceConfig {
    private final JSONObject json;

    IronSourceConfig(JSONObject json) {
        // Kept as given, and toJson returns this same object.
        this.json = json;
    }

    public JSONObject toJson() {
        return json;
    }

    @Override
    public String toString() {
        return "IronSourceConfig" + json;
    }
}
