/*
 * Declares the social features of a network: looking up users by id, listing friends, and sending,
 * loading and deleting game requests. Each call answers through its own callback interface.
 * Single-user lookup reuses MRGSAuthentication.UserCallback.
 */
package games.my.mrgs.authentication;

import games.my.mrgs.MRGSError;
import games.my.mrgs.MRGSList;

import java.util.List;

/**
 * The social side of a network: other users, friends and game requests.
 */
public interface MRGSSocial {

    interface FriendsCallback {
        void onSuccess(List<MRGSUser> users);

        void onError(MRGSError error);
    }

    interface GameRequestResultCallback {
        void onSuccess(List<String> recipients);

        void onError(MRGSError error);
    }

    interface GameRequestCallback {
        /**
         * Received game requests come back as an MRGSList rather than typed objects.
         */
        void onSuccess(MRGSList requests);

        void onError(MRGSError error);
    }

    interface GameRequestDeleteCallback {
        void onSuccess();

        void onError(MRGSError error);
    }

    void getUserWithId(String userId, MRGSAuthentication.UserCallback callback);

    void getUsersWithId(List<String> userIds, FriendsCallback callback);

    void getFriends(FriendsCallback callback);

    void sendGameRequest(String title, String message, boolean nonUsersOnly, GameRequestResultCallback callback);

    /**
     * This overload adds an explicit recipient list; success answers with a list of recipient
     * strings.
     */
    void sendGameRequest(String title, String message, boolean nonUsersOnly, List<String> recipients, GameRequestResultCallback callback);

    void getGameRequests(GameRequestCallback callback);

    void deleteGameRequest(String requestId, GameRequestDeleteCallback callback);
}
