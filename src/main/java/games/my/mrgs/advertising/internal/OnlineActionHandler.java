package games.my.mrgs.advertising.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.utils.optional.Consumer;

/**
 * Hands each answer to the "online" action to a listener; failures are ignored.
 */
final class OnlineActionHandler implements MRGSTransferManager.MRGSTransferManagerDelegate {
    private final Consumer<String> listener;

    OnlineActionHandler(Consumer<String> listener) {
        this.listener = listener;
    }

    @Override
    public void uploadFinished(String response, MRGSMap params) {
        // The raw response text is passed on unparsed; the listener does its own parsing.
        listener.accept(response);
    }

    @Override
    public void uploadFailed(MRGSMap request, String error, MRGSMap params) {
    }
}
