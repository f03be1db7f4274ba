// Stands in for the Google Play Games v2 GamesSignInClient (not served). Signed in only when
// GamesStandIn.signIn was called; signIn() has no account to offer otherwise.
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GamesSignInClient {
    GamesSignInClient() {
    }

    public Task<AuthenticationResult> isAuthenticated() {
        return Tasks.forResult(new AuthenticationResult(GamesStandIn.currentPlayer() != null));
    }

    /**
     * Unlike the library, this never starts a sign-in flow and only reports what GamesStandIn
     * holds.
     */
    public Task<AuthenticationResult> signIn() {
        return Tasks.forResult(new AuthenticationResult(GamesStandIn.currentPlayer() != null));
    }

    /** A one-time server auth code for the signed-in player and the given server client id. */
    public Task<String> requestServerSideAccess(String serverClientId, boolean forceRefreshToken) {
        Player player = GamesStandIn.currentPlayer();
        if (player == null) {
            return Tasks.forException(new ApiException(GamesStandIn.notSignedIn()));
        }
        if (serverClientId == null || serverClientId.isEmpty()) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.DEVELOPER_ERROR, "Server client id is empty.")));
        }
        String code = Integer.toHexString((serverClientId + "|" + player.getPlayerId()).hashCode())
                + "-" + Long.toHexString(System.nanoTime());
        return Tasks.forResult(code);
    }
}
