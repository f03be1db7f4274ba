package games.my.mrgs.advertising;

/**
 * One MRGS advert: loads a campaign from the server and shows it.
 */
public interface MRGSAdvert {

    void setLoadDelegate(LoadDelegate delegate);

    void setShowDelegate(ShowDelegate delegate);

    /**
     * Asks the server for a campaign and loads its files; the result goes to the LoadDelegate.
     */
    void loadContent();

    boolean canShowContent();

    /**
     * Check canShowContent first; how the show ended reaches the ShowDelegate.
     */
    void showContent();

    void showContent(String placementId);

    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }
}
