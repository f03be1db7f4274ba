package games.my.mrgs.analytics.internal;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.internal.MRGSTransferManager;

/**
 * Calls onOnline for each answer to the "online" keep-alive; failures are ignored.
 */
abstract class OnlineActionListener implements MRGSTransferManager.MRGSTransferManagerDelegate {

    public abstract void onOnline();

    @Override
    public void uploadFinished(String response, MRGSMap requestParams) {
        // Any successful answer counts as online; the response body and the request params are not
        // read.
        onOnline();
    }

    @Override
    public void uploadFailed(MRGSMap item, String error, MRGSMap requestParams) {
        // no op
    }
}
