package games.my.mrgs.ironsource;

import games.my.mrgs.ironsource.internal.IronSourceWrapper;

/**
 * The ironSource mediation as set up by MRGS, following the remote config.
 */
public abstract class MRGSIronSource {
    /**
     * Made with the class, so getInstance never returns null, even before the module starts.
     */
    private static final MRGSIronSource INSTANCE = new IronSourceWrapper();

    public static MRGSIronSource getInstance() {
        return INSTANCE;
    }
}
