/*
 * Holds the latest ironSource config and pushes its meta data into the IronSource SDK each time a
 * config is set, whether from the constructor or later through setConfig.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import androidx.annotation.Nullable;

import com.ironsource.mediationsdk.IronSource;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.config.IronSourceConfig;

import org.json.JSONObject;

import java.util.Iterator;

/**
 * Applies the remote config's ironSource part to the mediation SDK: each entry of its
 * "metaData" object is set as SDK meta data.
 */
public final class IronSourceImpl {
    private final Context context;
    private IronSourceConfig config;

    public IronSourceImpl(Context context, @Nullable IronSourceConfig config) {
        this.context = context;
        // A null config leaves the field null and sets no meta data until setConfig is called.
        if (config != null) {
            setConfig(config);
        }
    }

    synchronized void setConfig(IronSourceConfig config) {
        MRGSLog.d("MRGSIronSource: config " + config);
        this.config = config;
        // A config without a "metaData" object only replaces the stored config. Values are passed
        // as strings through optString, so a number 5 is set as "5".
        final JSONObject metaData = config.toJson().optJSONObject("metaData");
        if (metaData != null) {
            for (Iterator<String> keys = metaData.keys(); keys.hasNext(); ) {
                final String key = keys.next();
                IronSource.setMetaData(key, metaData.optString(key));
            }
        }
    }

    @Nullable
    synchronized IronSourceConfig getConfig() {
        return config;
    }
}
