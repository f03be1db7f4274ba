package games.my.mrgs.authentication;

import androidx.annotation.NonNull;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;

/**
 * Contains module parameters for MyGames authentication.
 */
public class MRGSMyGamesAuthParams implements MRGSModuleParams {
    private final String clientId;

    /**
     * Package-private, so outside code goes through init, which rejects a null or empty id.
     */
    MRGSMyGamesAuthParams(@NonNull String clientId) {
        this.clientId = clientId;
    }

    /**
     * @param clientId a MyGames client id
     * @return a MRGSMyGamesAuthParams instance based on the given params
     */
    @NonNull
    public static MRGSMyGamesAuthParams init(@NonNull String clientId) {
        Preconditions.checkStringNotEmpty(clientId, "MyGames clientId cannot be null or empty");
        return new MRGSMyGamesAuthParams(clientId);
    }

    public String getClientId() {
        return clientId;
    }

    @Override
    public MRGSMyGamesAuthParams copy() {
        // Doesn't re-run init's check; it reuses the id this instance already holds.
        return new MRGSMyGamesAuthParams(clientId);
    }

    @Override
    public String toString() {
        return "MRGSMyGamesAuthParams{clientId='" + clientId + "'}";
    }
}
