package games.my.mrgs.advertising.internal.history;

import games.my.mrgs.MRGSMap;

import java.util.Map;

/**
 * The watch history sent with a campaign check: campaign id to number of shows.
 */
public final class WatchHistory {
    private final MRGSMap shows;

    private WatchHistory(MRGSMap shows) {
        this.shows = shows;
    }

    public static WatchHistory from(Map<String, Integer> showedAdverts) {
        // Wrapped in an MRGSMap; toMRGSMap builds a new MRGSMap from it on each call.
        return new WatchHistory(new MRGSMap(showedAdverts));
    }

    public MRGSMap toMRGSMap() {
        return new MRGSMap(shows);
    }
}
