/*
 * Plugs the IronSource implementation into the SDK lifecycle. init builds an IronSourceImpl from
 * the latest cached remote config and installs it into the IronSourceWrapper singleton. Later
 * config updates are pushed into that same wrapper.
 */
package games.my.mrgs.ironsource.internal;

import android.content.Context;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.ironsource.MRGSIronSource;

import java.util.Map;

import org.json.JSONObject;

final class MRGSIronSourceModule extends MRGSLifecycleModule implements MRGSRemoteConfig.OnUpdateConfigListener {
    @Override
    public boolean init(MRGService mrgService, @NonNull MRGServiceParams params, @Nullable Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> privateParams, Map<String, JSONObject> moduleParams) {
        MRGSIntegrationCheck.getDiagnosticInfo(IronSourceDiagnostic.class);
        final Context context = MRGService.getAppContext();

        // No config may have been received yet, in which case the implementation is created with a
        // null IronSourceConfig.
        final MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
        final IronSourceConfig ironSourceConfig = config != null ? config.getIronSourceConfig() : null;

        // The cast requires MRGSIronSource.getInstance() to return an IronSourceWrapper; any other
        // type throws ClassCastException.
        final IronSourceWrapper wrapper = (IronSourceWrapper) MRGSIronSource.getInstance();
        wrapper.setBase(new IronSourceImpl(context, ironSourceConfig));
        // Returns true whether or not a config was available.
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.IRON_SOURCE.moduleName;
    }

    @Nullable
    @Override
    public String getVersion() {
        return "6.12.0";
    }

    @Nullable
    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @Nullable
    @Override
    public String getVersionString() {
        // Joins the two values with a colon, giving 6.12.0:11392.
        return getVersion() + ":" + getBuild();
    }

    @AnyThread
    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        final IronSourceConfig ironSourceConfig = config.getIronSourceConfig();
        // Updates without an IronSource section are ignored, leaving whatever the wrapper already
        // holds untouched.
        if (ironSourceConfig != null) {
            final IronSourceWrapper wrapper = (IronSourceWrapper) MRGSIronSource.getInstance();
            wrapper.setConfig(ironSourceConfig);
        }
    }
}
