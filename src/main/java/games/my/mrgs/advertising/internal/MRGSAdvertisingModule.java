/*
 * Hooks the advertising feature into the service lifecycle. init records the instance in a static
 * field, prepares price storage, clears cached ads, calls the advertising factory, and registers
 * the module for two campaign-check request names plus an online handler that refreshes tracking
 * links. Server replies for requests marked cross_promo are routed to one of the registered
 * adverts by the advertisingid sending parameter, defaulting to the first. Activity start and stop
 * go to the tracking-link manager, and ad loaded/opened events add or remove prices by name.
 */
package games.my.mrgs.advertising.internal;

import android.app.Activity;
import android.content.Context;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.advertising.MRGSAdvertisingFactory;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.advertising.MRGSAdvertisingProvider;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSJson;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

class MRGSAdvertisingModule extends MRGSLifecycleModule implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSAdvertisingProvider {

    /**
     * Registered adverts; the index into this list is what the advertisingid sending parameter
     * selects. The accessors below lock on this module.
     */
    private final ArrayList<MRGSAdvertImpl> _mrgsAdverts = new ArrayList<>();

    /**
     * Set by init, so getInstance returns null and isInitialized false until the module has been
     * initialized.
     */
    private static MRGSAdvertisingModule self;

    static boolean isInitialized() {
        return self != null;
    }

    static MRGSAdvertisingModule getInstance() {
        return self;
    }

    synchronized void addAdvertising(MRGSAdvertImpl advertising) {
        this._mrgsAdverts.add(advertising);
    }

    synchronized MRGSAdvertImpl getAdvertising(int i) {
        return this._mrgsAdverts.get(i);
    }

    synchronized int getAdvertisingCount() {
        return this._mrgsAdverts.size();
    }

    @Override
    public boolean init(MRGService s, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> jsonParams) {

        // Assigned first, so isInitialized already reports true while the rest of init runs.
        MRGSAdvertisingModule.self = this;

        //generating diagnostic
        MRGSIntegrationCheck.getDiagnosticInfo(AdsDiagnostic.class);

        // The service is cast to its implementation to reach the context and delegate
        // registration; init returns true in every path shown.
        final Context context = ((MRGServiceImpl) s).getContext();

        MRGSPriceKeeper.getInstance().prepare(context);

        //drop caches
        MRGSAdvertisingUtils.removeAllDspAds(context);

        MRGSAdvertisingFactory.createMRGSAdvertising(false);

        final MRGServiceImpl mrgsService = (MRGServiceImpl) s;
        mrgsService.registerTransferManagerDelegate("iuas_check_campaign", this);
        mrgsService.registerTransferManagerDelegate("iuas_test_campaign", this);
        // Any reply on the online channel triggers a tracking-link refresh; the handler's value is
        // not used.
        mrgsService.registerTransferManagerDelegate("online", new OnlineActionHandler(value -> AdTrackingLinkManager.INSTANCE.update(context)));
        return true;
    }

    @Override
    public void onAppStart(Activity activity) {
        // A null activity is ignored rather than passed on.
        if (activity != null) {
            AdTrackingLinkManager.INSTANCE.onStart(activity);
        }
    }

    @Override
    public void onAppStop(Activity activity) {
        if (activity != null) {
            AdTrackingLinkManager.INSTANCE.onStop(activity);
        }
    }

    @Override
    public String getName() {
        return MRGSModules.ADVERTISING.moduleName;
    }

    @Override
    public String getVersion() {
        return "6.12.0";
    }

    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @Override
    public String getVersionString() {
        // Example: yields "6.12.0:11392".
        return getVersion() + ':' + getBuild();
    }

    /*
    *   MRGSTransferManagerDelegate
    **/

    @Override
    public void uploadFinished(String loadstr, MRGSMap params) {

        // Replies to requests without cross_promo are left to the other registered delegates.
        if (!isCrossPromoRequest(params)) {
            return;
        }

        // An unparseable reply is turned into a failure so the selected advert still gets
        // onLoadingError.
        final MRGSMap loadmap = MRGSJson.mapWithString(loadstr);
        if (loadmap == null) {
            uploadFailed(null, "invalid loadData: " + (loadstr == null ? "null" : loadstr), params);
            return;
        }

        if (!loadmap.containsKey("response")) {
            uploadFailed(loadmap, "response is null", params);
            return;
        }

        MRGSAdvertImpl advert = null;
        // With no registered adverts the reply is dropped without any callback. Otherwise the
        // first advert is used unless advertisingid is an Integer below the list size; e.g.
        // advertisingid 2 with three adverts picks index 2, while with two adverts it stays at
        // index 0.
        if (_mrgsAdverts.size() > 0) {
            advert = _mrgsAdverts.get(0);
            Object advertisingId = params.getFromPath("SENDING_PARAMS", "advertisingid");
            if (advertisingId instanceof Integer) {
                int advertIndex = (int) advertisingId;
                if (advertIndex < _mrgsAdverts.size()) {
                    advert = _mrgsAdverts.get(advertIndex);
                }
            }

            // Roller-type replies are rejected through uploadFailed, which selects the advert
            // again the same way.
            boolean isRoller = loadmap.containsKey("response_type")
                    && "roller".equals(loadmap.get("response_type"));

            if (isRoller) {
                uploadFailed(loadmap, "roller not supported anymore", params);
                return;
            }

            // A response that is not a map is ignored without error.
            if (loadmap.get("response") instanceof MRGSMap) {
                advert.processContentCheck((MRGSMap) loadmap.get("response"));
            }
        }
    }

    @Override
    public void uploadFailed(MRGSMap response, String errorStr, MRGSMap params) {

        if (!isCrossPromoRequest(params)) {
            return;
        }

        // Logged before routing, so the error appears even when no advert is registered.
        MRGSLog.error("MRGSAdvertisingModule: " + errorStr);

        MRGSAdvertImpl advert = null;
        if (_mrgsAdverts.size() > 0) {
            advert = _mrgsAdverts.get(0);
            Object advertisingId = params.getFromPath("SENDING_PARAMS", "advertisingid");
            if (advertisingId instanceof Integer) {
                int advertIndex = (int) advertisingId;
                if (advertIndex < _mrgsAdverts.size()) {
                    advert = _mrgsAdverts.get(advertIndex);
                }
            }
        }

        // advert stays null only when the list is empty.
        if (advert != null) {
            advert.onLoadingError();
        }
    }

    /**
     * Any non-null value under SENDING_PARAMS/cross_promo counts, whatever it is; a null params
     * map counts as not cross-promo.
     */
    private boolean isCrossPromoRequest(final MRGSMap params) {

        if (params == null) {
            return false;
        }

        Object crossPromo = params.getFromPath("SENDING_PARAMS", "cross_promo");

        if (crossPromo == null) {
            return false;
        }

        return true;
    }

    @Override
    public void onAdLoaded(double price, String currency, String name) {
        // Stores the price under the ad's name so onAdOpen can remove it by the same name.
        MRGSPriceKeeper.getInstance().addPrice(price, currency, name);
    }

    @Override
    public void onAdOpen(String name) {
        MRGSPriceKeeper.getInstance().removePrice(name);
    }
}
