/*
 * Connects the showcase feature to the service. init takes the shared showcase instance and
 * registers this module as the transfer delegate for two campaign request names. onAppStart starts
 * one content load per module instance. The upload callbacks route showcase responses and failures
 * back to the showcase, and both callbacks ignore requests whose sending params carry no showcase
 * entry. Remote config updates are passed straight through to the showcase.
 */
package games.my.mrgs.showcase.internal;

import android.app.Activity;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSLifecycleModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.showcase.MRGSShowcase;
import games.my.mrgs.utils.MRGSJson;

import java.util.Map;

import org.json.JSONObject;

final class MRGSShowcaseModule extends MRGSLifecycleModule
		implements MRGSTransferManager.MRGSTransferManagerDelegate, MRGSRemoteConfig.OnUpdateConfigListener
{
	/**
	 * Set from the MRGSShowcase singleton in init; null until init has run.
	 */
	private MRGSShowcaseImpl showcase;

	// Метод onAppStart может быть вызван сколько угодно раз, но запрос
	// на проверку наличия шоукейса должен быть отправлен только один раз.
	// Как только метод вызвался первый раз - просто выставим этот флаг в true и больше на нём не выполняемся
	private boolean onAppStartCalled = false;

	@Override
	public boolean init(MRGService serviceBase,
			MRGServiceParams serviceParams,
			Map<Class<? extends MRGSModuleParams>,
					MRGSModuleParams> moduleParams,
			Map<String, JSONObject> configs
	)
	{
		// diagnostic info
		MRGSIntegrationCheck.getDiagnosticInfo(ShowcaseDiagnostic.class);

		// The cast gives access to processContentCheck, onRequestFailure, loadContent and
		// onConfigUpdated, which the callbacks below use.
		showcase = (MRGSShowcaseImpl) MRGSShowcase.getInstance();
		MRGServiceImpl service = (MRGServiceImpl) serviceBase;
		// Upload results for both request names arrive at uploadFinished and uploadFailed in this
		// class.
		service.registerTransferManagerDelegate("iuas_check_campaign", this);
		service.registerTransferManagerDelegate("iuas_test_campaign", this);
		return true;
	}

	@Override public String getName() { return MRGSModules.SHOWCASE.moduleName; }
	@Override public String getBuild() { return String.valueOf(11392); }
	@Override public String getVersionString() { return getVersion() + ":" + getBuild(); }

	@Override public void onAppStart(Activity activity)
	{
		// Loads only once. If showcase is still null, the flag stays false, so a later call can
		// still trigger the load.
		if (showcase != null && !onAppStartCalled)
		{
			showcase.loadContent(false);
			onAppStartCalled = true;
		}
	}

	@Override public String getVersion() { return "6.12.0"; }

	@Override public void uploadFinished(String response, MRGSMap sendingParams) {
		if (!isShowcaseRequest(sendingParams))
			return;

		// A response that fails to parse or lacks the "response" key is turned into uploadFailed
		// with a null data map. A "response" value that is not a map is dropped without any
		// callback.
		MRGSMap responseData = MRGSJson.mapWithString(response);
		if (responseData == null || !responseData.containsKey("response")) {
			uploadFailed(null, "Response is null", sendingParams);
		} else if (showcase != null) {
			Object checkData = responseData.get("response");
			if (checkData instanceof MRGSMap) {
				showcase.processContentCheck((MRGSMap)checkData);
			}
		}
	}

	@Override public void uploadFailed(MRGSMap data, String error, MRGSMap sendingParams)
	{
		if (!isShowcaseRequest(sendingParams))
			return;

		if (showcase != null) {
			showcase.onRequestFailure(data, error, sendingParams);
		}
	}

	private boolean isShowcaseRequest(MRGSMap sendingParams) {
		// Example: sendingParams holding SENDING_PARAMS with a showcase entry matches; a null map,
		// or one without that nested path, does not.
		return sendingParams != null && sendingParams.getFromPath("SENDING_PARAMS", "showcase") != null;
	}

	@Override
	public void onConfigUpdated(MRGSConfig config)
	{
		// Each remote config update is forwarded unchanged to the showcase.
		showcase.onConfigUpdated(config);
	}
}
