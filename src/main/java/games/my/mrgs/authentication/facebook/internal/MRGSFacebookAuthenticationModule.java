/*
 * Chooses and installs the Facebook implementation when the module starts. It reads the Facebook
 * params from the typed module params or the JSON params and records them for integration
 * diagnostics. It then picks a cloud or mobile implementation by platform and sets it as the base
 * of the MRGSFacebook singleton. The other methods report the module name, build and version.
 */
package games.my.mrgs.authentication.facebook.internal;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.facebook.MRGSFacebook;
import games.my.mrgs.authentication.facebook.MRGSFacebookAuthParams;
import games.my.mrgs.authentication.facebook.internal.cloud.FacebookCould;
import games.my.mrgs.authentication.facebook.internal.mobile.FacebookMobile;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSFacebookAuthenticationModule implements MRGSModule {

    MRGSFacebookAuthenticationModule() {
    }

    @Override
    public boolean init(MRGService ctx, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams, Map<String, JSONObject> paramsFromJson) {
        MRGSFacebookAuthParams facebookParams = FacebookUtils.findFacebookParams (moduleParams, paramsFromJson);
        // Diagnostics receive the params before the null check, so a missing configuration is
        // recorded as null too; returning false then reports the failed init to the caller.
        MRGSIntegrationCheck.getDiagnosticInfo(FBDiagnostic.class).setParams(facebookParams);
        if (facebookParams == null)
            return false;

        String appId = facebookParams.getAppId();
        MRGSFacebook facebook;
        // Only FACEBOOK_CLOUD selects FacebookCould; every other platform value gets
        // FacebookMobile.
        boolean cloud = params.getPlatform() == MRGSPlatform.FACEBOOK_CLOUD;
        if (cloud) {
            facebook = new FacebookCould();
        } else {
            String pastBoardValue = MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS;
            // The result of show_encript_string is passed unchanged, together with the app id,
            // into AppSettings.
            String applications = MRGSDefine.show_encript_string(pastBoardValue);
            AppSettings appSettings = new AppSettings(appId, applications);
            facebook = new FacebookMobile(appSettings);
        }

        ((FacebookWrapper) MRGSFacebook.getInstance()).setBase(facebook);

        // This is reached only after setBase has run, so true means an implementation was
        // installed on the FacebookWrapper returned by MRGSFacebook.getInstance.
        return true;
    }

    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_FB.moduleName;
    }

    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @Override
    public String getVersionString() {
        // Joins version and build with a colon, giving "6.12.0:11392".
        return getVersion() + ":" + getBuild();
    }

    @Override
    public String getVersion() {
        return "6.12.0";
    }
}
