/*
 * Registers the Didomi consent module with the MRGS module lifecycle. init runs an integration
 * diagnostic on DidomiDiagnostic, getName, getVersion and getBuild identify the module, and each
 * activity start is forwarded to the shared MRGSDidomi singleton.
 */
package games.my.mrgs.didomi.internal;

import android.app.Activity;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.didomi.MRGSDidomi;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSDidomiModule extends MRGSLifecycleModule {

    private static final String MODULE_VERSION = "6.12.0";
    private static final int BUILD_VERSION = 11392;
    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> supportedParams, Map<String, JSONObject> modulesParams) {
        // Checking integration
        //noinspection unchecked
        MRGSIntegrationCheck.getDiagnosticInfo(DidomiDiagnostic.class);
        // The diagnostic result is not inspected, so init reports success whatever it finds.
        return true;
    }
    @Override
    public String getName() {
        return MRGSModules.DIDOMI.moduleName;
    }
    @Override
    public String getVersion() {
        return MODULE_VERSION;
    }
    @Override
    public String getBuild() {
        return String.valueOf(BUILD_VERSION);
    }
    @Override
    public String getVersionString() {
        // Joins the two parts with a colon, giving "6.12.0:11392".
        return this.getVersion() + ":" + this.getBuild();
    }
    /**
     * The cast holds because MRGSDidomi.getInstance only ever creates an MRGSDidomiImpl. The
     * Activity argument is not passed on.
     */
    @Override
    public void onStart(Activity activity) {
        ((MRGSDidomiImpl) MRGSDidomi.getInstance()).onStart();
    }
}
