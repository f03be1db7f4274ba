/*
 * Sets up MyGames authentication during module startup and keeps its params for later hooks. init
 * forces creation of the authentication diagnostic, resolves MyGames params from the local or
 * remote maps and passes them to initMyGames. initMyGames stores them in myGamesAuthParams and
 * installs a new MyGamesImpl behind the shared MyGamesWrapper. The stored params then gate the
 * integration-check hooks: the client id is added to outgoing check requests, and check results
 * are forwarded to the diagnostic, only once params exist. Remote config updates set localisation
 * on the wrapper whether or not params were found.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.mygames.MRGSMyGames;
import games.my.mrgs.authentication.mygames.internal.MyGamesImpl;
import games.my.mrgs.authentication.mygames.internal.MyGamesWrapper;
import games.my.mrgs.internal.MRGSDefine;
import games.my.mrgs.internal.MRGSModule;
import games.my.mrgs.internal.MRGSModules;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.internal.integration.CheckIntegrationRequest;
import games.my.mrgs.internal.integration.CheckIntegrationResult;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.integration.OnIntegrationInterceptor;

import java.util.Map;

import org.json.JSONObject;

final class MRGSAuthenticationModule implements MRGSModule, MRGSRemoteConfig.OnUpdateConfigListener, OnIntegrationInterceptor {
    /**
     * Post parameter name under which the MyGames client id is sent with integration check
     * requests.
     */
    private static final String KEY_MY_GAMES_CLIENT_ID = "mygames_client_id";

    /**
     * Computed once in the constructor from MRGSDefine and passed to each MyGamesImpl this module
     * creates.
     */
    private final String encryptString;
    /**
     * The last non-null params seen by initMyGames. It stays null until params are found, and
     * while it is null both integration hooks do nothing.
     */
    private MRGSMyGamesAuthParams myGamesAuthParams;

    MRGSAuthenticationModule() {
        encryptString = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS);
    }

    @Override
    public boolean init(MRGService service, MRGServiceParams serviceParams, Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParamsMap, Map<String, JSONObject> remoteModuleParams) {
        // Initialize diagnostic info with authentication diagnostic.
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class);

        // Find params.
        final MRGSMyGamesAuthParams myGamesParams = AuthUtils.findMyGamesParams(moduleParamsMap, remoteModuleParams);

        // Initialize MyGames impl.
        initMyGames(serviceParams, myGamesParams);

        // init reports success even when no MyGames params exist, so missing params never fail
        // startup; MyGames is just left without an implementation.
        return true;
    }

    /**
     * The diagnostic first receives the stored params, which are null on a first call, and is then
     * overwritten when new params exist. A null argument therefore leaves the diagnostic showing
     * whatever was stored before.
     */
    private void initMyGames(final MRGServiceParams serviceParams, final @Nullable MRGSMyGamesAuthParams myGamesParams) {
        // Update diagnostic with the previously stored params.
        MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(myGamesAuthParams);

        // If module params for my games exists, we interacts with it.
        if (myGamesParams != null) {
            // Stored before the implementation is built, so onInterceptRequest and
            // onIntegrationResult start acting on these params.
            myGamesAuthParams = myGamesParams;

            // Update diagnostic with the new params.
            MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).setParams(myGamesParams);

            // Initialize MyGames implementation.
            MyGamesWrapper myGamesWrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
            MyGamesImpl myGamesImpl = new MyGamesImpl(
                    serviceParams.getAppId(),
                    encryptString,
                    myGamesParams
            );
            // The brand-hiding flag is read from the wrapper and copied onto the new
            // implementation, so a value set on the wrapper before init carries over.
            myGamesImpl.setHideBrandOccurrences(myGamesWrapper.shouldHideBrandOccurrences());

            myGamesWrapper.setBase(myGamesImpl);
        }
    }

    @NonNull
    @Override
    public String getName() {
        return MRGSModules.AUTHENTICATION.moduleName;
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

    @Override
    public void onConfigUpdated(@NonNull MRGSConfig config) {
        MyGamesWrapper myGamesWrapper = (MyGamesWrapper) MRGSMyGames.getInstance();
        // Set on the wrapper, which exists whether or not initMyGames installed an implementation.
        myGamesWrapper.setLocalisationEnabled(config.shouldUseLocaleForMyGames());
    }

    @Override
    public void onInterceptRequest(CheckIntegrationRequest request) {
        if (myGamesAuthParams != null) {
            request.addPostParam(KEY_MY_GAMES_CLIENT_ID, myGamesAuthParams.getClientId());
        }
    }

    @Override
    public void onIntegrationResult(CheckIntegrationResult result) {
        if (myGamesAuthParams != null) {
            // Only the original response is passed on; without stored params the result is
            // ignored.
            MRGSIntegrationCheck.getDiagnosticInfo(AuthDiagnostic.class).onIntegrationResult(result.getOriginalResponse());
        }
    }
}
