/*
 * A no-op variant of MRGSGooglePlayGames in which every method only writes a debug log line and
 * returns the least it can. The callbacks and consumers passed in are never invoked. isLoggedIn
 * answers false, getSocialId still returns the module's SOCIAL_ID, and the achievements and
 * leaderboards accessors return null, so callers must null-check them.
 */
package games.my.mrgs.authentication.google.play.internal;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSAchievements;
import games.my.mrgs.authentication.MRGSAvatarCallback;
import games.my.mrgs.authentication.MRGSLeaderBoards;
import games.my.mrgs.authentication.MRGSLoginCallback;
import games.my.mrgs.authentication.MRGSUser;
import games.my.mrgs.authentication.google.play.MRGSGooglePlayGames;
import games.my.mrgs.utils.optional.BiConsumer;

import java.util.List;

final class GooglePlayGamesFake extends MRGSGooglePlayGames {
    /**
     * The single message that every override logs through printInitializationProblem.
     */
    private static final String ERROR_MESSAGE = "MRGSGoogleGames wasn't initialized.";

    @Override
    public String getSocialId() {
        MRGSLog.function();
        printInitializationProblem();
        return MRGSGooglePlayGames.SOCIAL_ID;
    }

    /**
     * None of the login overloads calls its callback, so code waiting for a login result gets no
     * answer from this class.
     */
    @Override
    public void login(MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void login(Activity activity, List<String> permissions, MRGSLoginCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void logout() {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Returns false without checking any state, so callers gated on login take their not-logged-in
     * path.
     */
    @Override
    public boolean isLoggedIn() {
        MRGSLog.function();
        printInitializationProblem();
        return false;
    }

    /**
     * The consumer is not called with either a token or an error.
     */
    @Override
    public void getAccessToken(@NonNull BiConsumer<MRGSAccessToken, MRGSError> consumer) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getCurrentUser(UserCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void getUserAvatar(MRGSUser user, int width, int height, MRGSAvatarCallback callback) {
        MRGSLog.function();
        printInitializationProblem();
    }

    @Override
    public void setOnExternalLogoutListener(OnExternalLogoutListener listener) {
        MRGSLog.function();
        printInitializationProblem();
    }

    /**
     * Returning null instead of an empty implementation means any achievement call made through
     * this accessor needs a null check.
     */
    @Nullable
    @Override
    public MRGSAchievements getAchievements() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    /**
     * Has the same null contract as getAchievements.
     */
    @Nullable
    @Override
    public MRGSLeaderBoards getLeaderBoards() {
        MRGSLog.function();
        printInitializationProblem();
        return null;
    }

    private void printInitializationProblem() {
        MRGSLog.d(ERROR_MESSAGE);
    }
}
