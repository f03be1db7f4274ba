package games.my.mrgs.advertising;

import games.my.mrgs.advertising.internal.MRGSAdvertisingRegistry;

/**
 * Creates adverts. Each advert is registered with the advertising module, which routes the
 * server's campaign answers to it.
 */
public final class MRGSAdvertisingFactory {

    private MRGSAdvertisingFactory() {
    }

    /**
     * @param onlyVideo true asks the server for video (and playable) campaigns only
     * @throws IllegalStateException when the advertising module has not been initialised
     */
    public static MRGSAdvert createMRGSAdvertising(boolean onlyVideo) {
        // Each call registers one more advert with the module and takes the next id, so create
        // adverts once and reuse them.
        return MRGSAdvertisingRegistry.createAdvert(onlyVideo);
    }
}
