/*
 * Stands in for MyGames before and after the real implementation exists. Before setBase, the
 * wrapper keeps the flags itself and answers null for the client id. After setBase, reads and
 * writes go through to the base, except isLocalisationEnabled, which always answers from the
 * wrapper's own field.
 */
package games.my.mrgs.authentication.mygames.internal;

import androidx.annotation.Nullable;

import games.my.mrgs.authentication.mygames.MRGSMyGames;

/**
 * Public delegate: keeps the settings made before MyGames is set up and hands them to the
 * implementation the module sets.
 */
public final class MyGamesWrapper extends MRGSMyGames {
    @Nullable
    private volatile MyGamesImpl base;
    private volatile boolean hideBrandOccurrences;
    private volatile boolean localisationEnabled;

    /**
     * Hands the stored localisation flag over before publishing the base, so readers never see a
     * base without that value. Only that flag is passed on here.
     */
    public void setBase(MyGamesImpl base) {
        base.setLocalisationEnabled(localisationEnabled);
        this.base = base;
    }

    @Nullable
    @Override
    public String getClientId() {
        MyGamesImpl impl = base;
        return impl != null ? impl.getClientId() : null;
    }

    @Override
    public void setHideBrandOccurrences(boolean hide) {
        hideBrandOccurrences = hide;
        MyGamesImpl impl = base;
        // The value is kept locally as well, so it stays available even while no base is set.
        if (impl != null) impl.setHideBrandOccurrences(hide);
    }

    @Override
    public boolean shouldHideBrandOccurrences() {
        MyGamesImpl impl = base;
        // Once a base exists, its value wins over the wrapper's own.
        return impl != null ? impl.shouldHideBrandOccurrences() : hideBrandOccurrences;
    }

    public void setLocalisationEnabled(boolean enabled) {
        localisationEnabled = enabled;
        MyGamesImpl impl = base;
        if (impl != null) impl.setLocalisationEnabled(enabled);
    }

    @Override
    public boolean isLocalisationEnabled() {
        // Answered from the wrapper's own field, which setLocalisationEnabled keeps in step with
        // the base.
        return localisationEnabled;
    }
}
