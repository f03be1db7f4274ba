/*
 * Plugs Google Play Games sign-in into module startup. init looks up the module params in the
 * locally supplied map or in the remote JSON params, and records them in the Google Play Games
 * diagnostic whether or not they were found. When params exist, it builds the implementation and
 * installs it behind the shared wrapper returned by MRGSGooglePlayGames.getInstance(). The
 * remaining getters report the module's identity, and getVersionString joins version and build as
 * "6.12.0:11392".
 */
package games.my.mrgs.authentication.google.play.internal;

import android.content.Context;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGamesParams;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.Map;

import org.json.JSONObject;

final class MRGSGooglePlayGameModule implements MRGSModule {

    @Override
    public boolean init(MRGService service, MRGServiceParams params, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParamsMap, Map<String, JSONObject> remoteModuleParams) {
        // 1.Find GooglePlayGamesParams
        MRGSGooglePlayGamesParams googlePlayGamesParams = GooglePlayUtils.findGoogleParams(moduleParamsMap, remoteModuleParams);

        // 1.1 Update diagnostic info
        MRGSIntegrationCheck.getDiagnosticInfo(GooglePlayGamesDiagnostic.class).setParams(googlePlayGamesParams);

        // 2. Validate params
        if (googlePlayGamesParams == null) {
            // Returning false leaves the wrapper without an implementation. The diagnostic above
            // has already received the null params, so the missing configuration still shows up
            // there.
            return false;
        }

        // 3. Initialize Google Play Games implementation
        Context context = ((MRGServiceImpl)service).getContext();
        // The implementation is built from the service context and the resolved params. The shared
        // instance must be a GooglePlayGamesWrapper, otherwise the cast on the next line throws
        // ClassCastException.
        GooglePlayGamesImpl googlePlayGames = new GooglePlayGamesImpl(context, googlePlayGamesParams);
        GooglePlayGamesWrapper googlePlayGamesWrapper = (GooglePlayGamesWrapper)MRGSGooglePlayGames.getInstance();
        // After this call, requests made on the public MRGSGooglePlayGames instance reach the
        // implementation built above.
        googlePlayGamesWrapper.setBase(googlePlayGames);
        return true;
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION_GOOGLE_PLAY_GAMES.moduleName;
    }

    @NonNull
    @Override
    public String getBuild() {
        return String.valueOf(11392);
    }

    @NonNull
    @Override
    public String getVersionString() {
        return getVersion() + ":" + getBuild();
    }

    @NonNull
    @Override
    public String getVersion() {
        return "6.12.0";
    }
}
