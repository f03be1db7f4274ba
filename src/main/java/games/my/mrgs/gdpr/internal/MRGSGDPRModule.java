/*
 * Starts the GDPR component and forwards app start and activity start events to it. init() fetches
 * the shared MRGSGDPR instance and always reports success. The two lifecycle callbacks pass the
 * activity on only if init has already set the field.
 */
package games.my.mrgs.gdpr.internal;

import android.app.Activity;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.gdpr.MRGSGDPR;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGDPRModule extends MRGSLifecycleModule {

    GDPR gdpr;

    @NonNull
    @Override
    public String getVersion() {
        return "6.12.0";
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.GDPR.moduleName;
    }

    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @NonNull
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @Override
    public boolean init(@NonNull MRGService service, @NonNull MRGServiceParams params,
                        @NonNull Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        @NonNull Map<String, JSONObject> jsonParams) {
        // The cast assumes getInstance returns the internal GDPR type; nothing here catches a
        // mismatch, so one would propagate to the module manager, which logs it.
        gdpr = (GDPR) MRGSGDPR.getInstance();
        return true;
    }

    @Override
    public void onAppStart(@NonNull Activity activity) {
        // Guards against callbacks arriving before init has run.
        if (null != gdpr) {
            gdpr.onAppStart(activity);
        }
    }

    @Override
    public void onStart(@NonNull Activity activity) {
        if (null != gdpr) {
            gdpr.onStart(activity);
        }
    }
}
