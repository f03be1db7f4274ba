package games.my.mrgs.ironsource.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.internal.config.IronSourceConfig;
import games.my.mrgs.ironsource.MRGSIronSource;

/**
 * The public face; the implementation is set by the module once it starts. A config that comes
 * before that is kept and handed over with the implementation's own.
 */
public final class IronSourceWrapper extends MRGSIronSource {
    private IronSourceImpl base;
    /**
     * Holds at most one config: a newer one before the module starts replaces the older.
     */
    private IronSourceConfig pendingConfig;

    public synchronized void setBase(IronSourceImpl base) {
        this.base = base;
        // Handed over inside the lock, so a setConfig racing with setBase is neither lost nor
        // applied twice.
        if (pendingConfig != null) {
            base.setConfig(pendingConfig);
            pendingConfig = null;
        }
    }

    public synchronized void setConfig(IronSourceConfig config) {
        if (base == null) {
            MRGSLog.d("MRGSIronSource: config kept until the module starts");
            pendingConfig = config;
        } else {
            base.setConfig(config);
        }
    }

    @Nullable
    synchronized IronSourceImpl getBase() {
        return base;
    }
}
