package games.my.mrgs;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Server data and promo banners the server keeps for the application; replies reach the
 * {@link MRGSServerDataDelegate} passed to MRGService.service(...).
 */
public final class MRGSServerData {
    private static final MRGSServerData INSTANCE = new MRGSServerData();

    private volatile boolean enabled = false;

    public interface MRGSServerDataDelegate {
        void loadServerDataDidFinished(MRGSMap serverData);

        void loadPromoBannersDidFinished(MRGSMap promoBanners);
    }

    private MRGSServerData() {
    }

    @NonNull
    public static MRGSServerData getInstance() {
        return INSTANCE;
    }

    /**
     * Asks the server for the server data and the promo banners; done once.
     */
    public synchronized void enable() {
        // The method is synchronized, so two calls never queue the requests twice; nothing in this
        // class sets enabled back to false.
        if (enabled) {
            return;
        }
        enabled = true;
        MRGSTransferManager.addToSendingBuffer(request("ServerData"));
        MRGSTransferManager.addToSendingBuffer(request("PromoBanners"));
    }

    private static MRGSMap request(String action) {
        final MRGSMap request = new MRGSMap();
        // Each request carries its action under GET and an empty POST map.
        request.put("GET", new MRGSMap("action", action));
        request.put("POST", new MRGSMap());
        return request;
    }
}
