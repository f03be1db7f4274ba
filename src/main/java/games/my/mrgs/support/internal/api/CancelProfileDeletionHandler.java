package games.my.mrgs.support.internal.api;

import games.my.mrgs.support.internal.MyGamesSupportImpl;

/**
 * Hands the answers to cancelProfileDeletion to the support implementation.
 */
public final class CancelProfileDeletionHandler extends ProfileAnswerHandler {

    /**
     * Handles answers exactly as ProfileAnswerHandler does.
     */
    public CancelProfileDeletionHandler(MyGamesSupportImpl base) {
        super(base);
    }
}
