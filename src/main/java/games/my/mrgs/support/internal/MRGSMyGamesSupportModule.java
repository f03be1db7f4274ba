/*
 * Sets up the support feature. init builds one MyGamesSupportImpl from the app id and the service
 * host and installs it into the public MRGSMyGamesSupport wrapper. It then registers two handlers
 * built on that same object, for profile deletion and for cancelling it, each under two request
 * names. As a notification listener, the module forwards a click to the wrapper only when the
 * notification is tagged as support and carries a url.
 */
package games.my.mrgs.support.internal;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGSHost;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.notification.NotificationListener;
import games.my.mrgs.support.MRGSMyGamesSupport;
import games.my.mrgs.support.internal.api.CancelProfileDeletionHandler;
import games.my.mrgs.support.internal.api.DeleteProfileHandler;

import java.util.Map;

import org.json.JSONObject;

final class MRGSMyGamesSupportModule implements MRGSModule, NotificationListener {

	/**
	 * Value of the "ref" key that marks a notification as belonging to support.
	 */
	private static final String NOTIFICATION_NAME = "support";

	@Override
	public boolean init(MRGService serviceBase, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> configs) {

		// diagnostic info
		MRGSIntegrationCheck.getDiagnosticInfo(SupportDiagnostic.class);

		final String appBundleId = MRGSApplication.getInstance().getAppId();
		final MRGServiceImpl service = (MRGServiceImpl)serviceBase;
		final MRGSHost host = service.getHost();

		// This single instance is shared by the wrapper and both transfer handlers.
		MyGamesSupportImpl base = new MyGamesSupportImpl(appBundleId, host);

		((MyGamesSupportWrapper)MRGSMyGamesSupport.getInstance()).setBase(base);

		final DeleteProfileHandler deleteProfileHandler = new DeleteProfileHandler(base);
		// Each handler is registered under a prefixed and an unprefixed request name, so results
		// for either name reach the same handler.
		service.registerTransferManagerDelegate("support_deleteProfile", deleteProfileHandler);
		service.registerTransferManagerDelegate("deleteProfile", deleteProfileHandler);

		final CancelProfileDeletionHandler cancelProfileHandler = new CancelProfileDeletionHandler(base);
		service.registerTransferManagerDelegate("support_cancelProfileDeletion", cancelProfileHandler);
		service.registerTransferManagerDelegate("cancelProfileDeletion", cancelProfileHandler);
		return true;
	}

	@Override public String getName() { return MRGSModules.MY_GAMES_SUPPORT.moduleName; }
	@Override public String getBuild() { return String.valueOf(11392); }
	@Override public String getVersionString() { return getVersion() + ":" + getBuild(); }
	@Override public String getVersion() { return "6.12.0"; }

	@Override public void onNotificationClicked(MRGSMap data) {
		// equals is called on the constant, so a missing or null "ref" simply counts as not a
		// support notification.
		if (!NOTIFICATION_NAME.equals(data.get("ref"))) {
			return;
		}
		// A url key whose value is null is treated like a missing one; in both cases only a log
		// line is written.
		if (data.containsKey("url") && data.get("url") != null) {
			MRGSLog.vp("SupportModule click on support notification: " + data);
			((MyGamesSupportWrapper)MRGSMyGamesSupport.getInstance()).clickOnNotification(data);
		} else {
			MRGSLog.vp("Support notification does not contain ticket url information!");
		}
	}
}
