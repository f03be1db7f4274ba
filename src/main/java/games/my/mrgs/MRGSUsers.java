package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Optional;

/**
 * The game's current user, as the game sets it with {@link #setUserId(String)}; kept across
 * launches.
 */
public final class MRGSUsers {
    private static final String KEY_USER_ID = "MRGSCurrentUserId";
    private static final MRGSUsers INSTANCE = new MRGSUsers();

    private MRGSUsers() {
    }

    @NonNull
    public static MRGSUsers getInstance() {
        return INSTANCE;
    }

    /**
     * Sets the current user; null or empty signs the user out.
     */
    public void setUserId(@Nullable String userId) {
        MRGSLog.function(true);
        // An empty id is stored as null, the same as signing out.
        MRGS.setUserDefaults(KEY_USER_ID, MRGSStringUtils.isEmpty(userId) ? null : userId);
        // Only a non-empty id counts as a successful authorization and is passed on as the
        // customer user id.
        if (MRGSStringUtils.isNotEmpty(userId)) {
            MRGSIntegrationCheck.getInstance().userAuthorizationSuccessful();
            ((MRGServiceImpl) MRGService.getInstance()).setCustomerUserId(userId);
        }
    }

    @Nullable
    public String getCurrentUserId() {
        // A missing entry reads as empty and, like an empty stored value, comes back as null.
        final String userId = MRGS.getUserDefaults(KEY_USER_ID, "");
        return userId.isEmpty() ? null : userId;
    }

    @NonNull
    public Optional<String> getCurrentUserIdOptional() {
        return Optional.ofNullable(getCurrentUserId());
    }

    /**
     * The current user, as its id.
     */
    @Nullable
    public String getCurrentUser() {
        return getCurrentUserId();
    }
}
