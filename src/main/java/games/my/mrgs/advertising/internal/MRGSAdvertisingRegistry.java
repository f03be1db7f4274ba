package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;

/**
 * Creates adverts and registers them with the advertising module; the module's list index is
 * the advert id that campaign requests carry back.
 */
public final class MRGSAdvertisingRegistry {

    private MRGSAdvertisingRegistry() {
    }

    public static MRGSAdvertImpl createAdvert(boolean onlyVideo) {
        final MRGSAdvertisingModule module = MRGSAdvertisingModule.getInstance();
        // A null module means the advertising module has not been started, so no advert can be
        // registered.
        if (module == null) {
            throw new IllegalStateException("MRGSAdvertising module is not initialized, call MRGService.service first");
        }
        // Locking the module keeps reading the count (the new id) and adding the advert together,
        // so two threads never get the same id.
        synchronized (module) {
            final MRGSAdvertImpl advert = new MRGSAdvertImpl(MRGService.getAppContext(), onlyVideo, module.getAdvertisingCount());
            module.addAdvertising(advert);
            MRGSLog.d("MRGSAdvertising advert created, onlyVideo: " + onlyVideo + " count: " + module.getAdvertisingCount());
            return advert;
        }
    }
}
