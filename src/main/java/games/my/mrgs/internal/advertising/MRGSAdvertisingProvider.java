package games.my.mrgs.internal.advertising;

/**
 * Implemented by the module that shows adverts; the core forwards ad events to it.
 */
public interface MRGSAdvertisingProvider {
    /**
     * Called when an advert has loaded, with its revenue, network and type.
     */
    void onAdLoaded(double revenue, String network, String adType);

    void onAdOpen(String adType);
}
