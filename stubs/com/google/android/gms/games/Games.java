// Stands in for the Google Play Games v1 entry point on GoogleApiClient (not served): Games.API
// for GoogleApiClient.Builder.addApi, and the Achievements and Leaderboards calls the project
// makes, answered from GamesStandIn. The API's client connects only while a player is signed in
// (GamesStandIn.signIn); otherwise the connection fails with SIGN_IN_REQUIRED.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.Feature;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.internal.BaseGmsClient;
import com.google.android.gms.common.internal.ClientSettings;
import com.google.android.gms.common.internal.IAccountAccessor;
import com.google.android.gms.games.achievement.AchievementBuffer;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.leaderboard.LeaderboardBuffer;
import com.google.android.gms.games.leaderboard.LeaderboardScoreBuffer;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.leaderboard.ScoreSubmissionData;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.util.Collections;
import java.util.Set;

public final class Games {
    private static final Api.ClientKey<GamesClient> CLIENT_KEY = new Api.ClientKey<>();

    public static final Api<Api.ApiOptions.NoOptions> API = new Api<>("Games.API",
            new Api.AbstractClientBuilder<GamesClient, Api.ApiOptions.NoOptions>() {
                @NonNull
                @Override
                public GamesClient buildClient(@NonNull Context context, @NonNull Looper looper, @NonNull ClientSettings settings,
                                               @NonNull Api.ApiOptions.NoOptions options,
                                               @NonNull GoogleApiClient.ConnectionCallbacks connected,
                                               @NonNull GoogleApiClient.OnConnectionFailedListener failed) {
                    // The failure listener, settings and options are ignored; a failed connection
                    // is reported only through the progress callbacks given to connect.
                    return new GamesClient(looper, connected);
                }
            }, CLIENT_KEY);

    public static final Achievements Achievements = new AchievementsApi();

    public static final Leaderboards Leaderboards = new LeaderboardsApi();

    private Games() {
    }

    /**
     * Every result is computed during the API call from GamesStandIn's state, before any wait or
     * callback, where Play Games v1 gets its results from Play services.
     */
    private static <R extends com.google.android.gms.common.api.Result> PendingResult<R> pending(R result) {
        return new GamesPendingResult<>(result);
    }

    private static Status status(@Nullable Status failure) {
        return failure != null ? failure : Status.RESULT_SUCCESS;
    }

    private static final class AchievementsApi implements Achievements {
        @Override
        public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
            boolean signedIn = GamesStandIn.currentPlayer() != null;
            GamesResult result = new GamesResult(status(signedIn ? null : GamesStandIn.notSignedIn()));
            if (signedIn) result.achievements = new AchievementBuffer(GamesStandIn.achievementSnapshot());
            return pending(result);
        }

        @Override
        public Intent getAchievementsIntent(GoogleApiClient client) {
            return new Intent(AchievementsClient.ACTION_SHOW_ACHIEVEMENTS).setPackage(AchievementsClient.GAMES_PACKAGE);
        }

        @Override
        public PendingResult<UpdateAchievementResult> unlockImmediate(GoogleApiClient client, String id) {
            return update(GamesStandIn.UNLOCK, id, 0);
        }

        @Override
        public PendingResult<UpdateAchievementResult> revealImmediate(GoogleApiClient client, String id) {
            return update(GamesStandIn.REVEAL, id, 0);
        }

        @Override
        public PendingResult<UpdateAchievementResult> incrementImmediate(GoogleApiClient client, String id, int numSteps) {
            return update(GamesStandIn.INCREMENT, id, numSteps);
        }

        @Override
        public PendingResult<UpdateAchievementResult> setStepsImmediate(GoogleApiClient client, String id, int numSteps) {
            return update(GamesStandIn.SET_STEPS, id, numSteps);
        }

        private PendingResult<UpdateAchievementResult> update(int operation, String id, int steps) {
            GamesResult result = new GamesResult(status(GamesStandIn.updateAchievement(operation, id, steps)));
            result.achievementId = id;
            return pending(result);
        }
    }

    private static final class LeaderboardsApi implements Leaderboards {
        @Override
        public PendingResult<LeaderboardMetadataResult> loadLeaderboardMetadata(GoogleApiClient client, boolean forceReload) {
            boolean signedIn = GamesStandIn.currentPlayer() != null;
            GamesResult result = new GamesResult(status(signedIn ? null : GamesStandIn.notSignedIn()));
            if (signedIn) result.leaderboards = new LeaderboardBuffer(GamesStandIn.leaderboardSnapshot());
            return pending(result);
        }

        @Override
        public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
            return new Intent(LeaderboardsClient.ACTION_SHOW_LEADERBOARDS).setPackage(AchievementsClient.GAMES_PACKAGE);
        }

        @Override
        public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
            return new Intent(LeaderboardsClient.ACTION_SHOW_LEADERBOARD).setPackage(AchievementsClient.GAMES_PACKAGE)
                    .putExtra(LeaderboardsClient.EXTRA_LEADERBOARD_ID, leaderboardId);
        }

        @Override
        public PendingResult<SubmitScoreResult> submitScoreImmediate(GoogleApiClient client, String leaderboardId, long score) {
            GamesResult result = new GamesResult(status(GamesStandIn.submitScore(leaderboardId, score)));
            if (result.getStatus().isSuccess()) result.scoreData = new ScoreSubmissionData(leaderboardId);
            return pending(result);
        }

        @Override
        public PendingResult<LoadPlayerScoreResult> loadCurrentPlayerLeaderboardScore(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection) {
            GamesResult result = new GamesResult(status(LeaderboardsClient.check(leaderboardId)));
            if (result.getStatus().isSuccess()) result.score = GamesStandIn.playerScore(leaderboardId, span);
            return pending(result);
        }

        @Override
        public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
            return scores(leaderboardId, span, leaderboardCollection, maxResults, false);
        }

        @Override
        public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int leaderboardCollection, int maxResults, boolean forceReload) {
            return scores(leaderboardId, span, leaderboardCollection, maxResults, true);
        }

        @Override
        public PendingResult<LoadScoresResult> loadMoreScores(GoogleApiClient client, LeaderboardScoreBuffer buffer, int maxResults, int pageDirection) {
            GamesResult result = new GamesResult(status(LeaderboardsClient.check(buffer.getLeaderboardId())));
            if (result.getStatus().isSuccess()) {
                result.leaderboard = GamesStandIn.leaderboard(buffer.getLeaderboardId());
                result.scores = GamesStandIn.morePage(buffer, maxResults, pageDirection);
            }
            return pending(result);
        }

        private PendingResult<LoadScoresResult> scores(String id, int span, int collection, int max, boolean centred) {
            GamesResult result = new GamesResult(status(LeaderboardsClient.check(id)));
            if (result.getStatus().isSuccess()) {
                result.leaderboard = GamesStandIn.leaderboard(id);
                result.scores = GamesStandIn.page(id, span, collection, max, centred);
            }
            return pending(result);
        }
    }

    /** The API's client: connected while a player is signed in. */
    static final class GamesClient implements Api.Client {
        private final android.os.Handler handler;
        private boolean connected;
        private String lastDisconnectMessage;

        private final GoogleApiClient.ConnectionCallbacks connectionCallbacks;

        GamesClient(Looper looper, GoogleApiClient.ConnectionCallbacks connectionCallbacks) {
            handler = new android.os.Handler(looper);
            this.connectionCallbacks = connectionCallbacks;
        }

        @Override
        public void connect(@NonNull BaseGmsClient.ConnectionProgressReportCallbacks callbacks) {
            // Set at once, so isConnected is already true before the posted report runs; a Play
            // services client reports connected only after its service binding completes.
            connected = GamesStandIn.currentPlayer() != null;
            // The client's callbacks run on its handler thread, as the service answers.
            handler.post(() -> {
                callbacks.onReportServiceBinding(connected ? ConnectionResult.RESULT_SUCCESS
                        : new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
                if (connected) connectionCallbacks.onConnected(null);
            });
        }

        @Override
        public void disconnect() {
            // Only clears the flag, where a Play services client also unbinds from its service.
            connected = false;
        }

        @Override
        public void disconnect(@NonNull String reason) {
            lastDisconnectMessage = reason;
            connected = false;
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Always false, even while the report posted by connect is pending, unlike a Play
            // services client, which reports true while it connects.
            return false;
        }

        @Override
        public void onUserSignOut(@NonNull BaseGmsClient.SignOutCallbacks callbacks) {
            GamesStandIn.signOut();
            connected = false;
            callbacks.onSignOutComplete();
        }

        /**
         * Empty: no remote service is fetched, where a Play services client obtains its service
         * interface here.
         */
        @Override
        public void getRemoteService(@Nullable IAccountAccessor accountAccessor, @Nullable Set<Scope> scopes) {
        }

        @Override
        public int getMinApkVersion() {
            // 0 here, where a Play services client reports the minimum Play services version it
            // needs.
            return 0;
        }

        @Nullable
        @Override
        public Intent getSignInIntent() {
            return null;
        }

        @Nullable
        @Override
        public IBinder getServiceBrokerBinder() {
            return null;
        }

        @NonNull
        @Override
        public String getEndpointPackageName() {
            return AchievementsClient.GAMES_PACKAGE;
        }

        @Nullable
        @Override
        public String getLastDisconnectMessage() {
            return lastDisconnectMessage;
        }

        @NonNull
        @Override
        public Set<Scope> getScopesForConnectionlessNonSignIn() {
            return Collections.emptySet();
        }

        @Override
        public void dump(@NonNull String prefix, @Nullable FileDescriptor fd, @NonNull PrintWriter writer, @Nullable String[] args) {
        }

        @Override
        public boolean providesSignIn() {
            return false;
        }

        @Override
        public boolean requiresAccount() {
            return false;
        }

        @Override
        public boolean requiresGooglePlayServices() {
            return false;
        }

        @Override
        public boolean requiresSignIn() {
            return false;
        }

        @NonNull
        @Override
        public Feature[] getAvailableFeatures() {
            return new Feature[0];
        }

        @Nullable
        @Override
        public Feature[] getRequiredFeatures() {
            return new Feature[0];
        }
    }
}
