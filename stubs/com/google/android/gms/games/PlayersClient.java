// Stands in for the Google Play Games v2 PlayersClient (not served).
package com.google.android.gms.games;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class PlayersClient {
    PlayersClient() {
    }

    public Task<Player> getCurrentPlayer() {
        Player player = GamesStandIn.currentPlayer();
        return player != null ? Tasks.forResult(player) : Tasks.forException(new ApiException(GamesStandIn.notSignedIn()));
    }
}
