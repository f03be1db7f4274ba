package games.my.mrgs;

import androidx.annotation.NonNull;

/**
 * Settings of one module, passed to MRGService.service(...).
 */
public interface MRGSModuleParams {
    /**
     * Each implementation returns a copy of itself, never null.
     */
    @NonNull
    MRGSModuleParams copy();
}
