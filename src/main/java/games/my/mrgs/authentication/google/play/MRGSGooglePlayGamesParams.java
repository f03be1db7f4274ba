package games.my.mrgs.authentication.google.play;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Contains module parameters for a {@link MRGSGooglePlayGames} class.
 */
public class MRGSGooglePlayGamesParams implements MRGSModuleParams {
    private final String clientId;

    /**
     * Package-private so that outside code must use init(), which checks the client id; this
     * constructor itself does no checking.
     */
    MRGSGooglePlayGamesParams(@NonNull String clientId) {
        this.clientId = clientId;
    }

    /**
     * Copy constructor used by copy(); clientId is an immutable String, so sharing the reference
     * gives an independent copy.
     */
    MRGSGooglePlayGamesParams(@NonNull MRGSGooglePlayGamesParams params) {
        this.clientId = params.clientId;
    }

    /**
     * @param clientId a Google Games client id
     * @return a MRGSGooglePlayGamesParams instance based on the given params
     */
    @NonNull
    public static MRGSGooglePlayGamesParams  init(@NonNull String clientId) {
        // Rejects null and empty ids before construction, so any instance built through init()
        // holds a non-empty clientId.
        Preconditions.checkStringNotEmpty(clientId, "GooglePlayGames clientId cannot be null or empty");
        return new MRGSGooglePlayGamesParams(clientId);
    }

    /**
     * @return a Google Games clientId
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Returns the copy of the GooglePlayGames params.
     *
     * @return {@link MRGSGooglePlayGamesParams}
     */
    @Override
    public MRGSGooglePlayGamesParams copy() {
        return new MRGSGooglePlayGamesParams(this);
    }

    /**
     * Diagnostic output prints the client id, because GooglePlayGamesDiagnostic.getSettingsInfo()
     * returns this string.
     */
    @Override
    public String toString() {
        return "MRGSGooglePlayGamesParams{" +
                "clientId='" + clientId + '\'' +
                '}';
    }
}
