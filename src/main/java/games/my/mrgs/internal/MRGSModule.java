package games.my.mrgs.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.util.Map;

import org.json.JSONObject;

/**
 * A part of the SDK that MRGSModulesManager creates from MRGSModules and initialises at start.
 */
public interface MRGSModule {
    /**
     * @param moduleParams params passed in code, keyed by their class
     * @param configs      the other sections of MRGService.xml, keyed by section name
     * @return true when the module was initialised
     */
    boolean init(MRGService service, MRGServiceParams params,
                 Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
                 Map<String, JSONObject> configs);

    String getName();

    String getVersion();

    String getBuild();

    /**
     * The format of each of these strings is left to the implementing module.
     */
    String getVersionString();
}
