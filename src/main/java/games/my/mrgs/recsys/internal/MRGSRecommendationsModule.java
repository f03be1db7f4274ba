/*
 * Registers the recommendations module with the service. init only asks the integration check for
 * this module's diagnostic entry and reports success. The other methods supply the module's name,
 * version and build.
 */
package games.my.mrgs.recsys.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSRecommendationsModule implements MRGSModule {
    @Override
    public boolean init(MRGService serviceBase,
                        MRGServiceParams serviceParams,
                        Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                        Map<String, JSONObject> configs)
    {
        // Passing the class lets the integration check obtain the RecSysDiagnostic report. The
        // service params, module params and configs are not read, so init returns true whatever
        // they hold.
        MRGSIntegrationCheck.getDiagnosticInfo(RecSysDiagnostic.class);
        return true;
    }

    @Override public String getName() { return MRGSModules.REC_SYS.moduleName; }
    @Override public String getBuild() { return String.valueOf(11392); }
    /**
     * Joins version and build with a colon, giving "6.12.0:11392".
     */
    @Override public String getVersionString() { return getVersion() + ":" + getBuild(); }
    @Override public String getVersion() { return "6.12.0"; }
}
