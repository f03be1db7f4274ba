package games.my.mrgs.support.internal.api;

import games.my.mrgs.support.internal.MyGamesSupportImpl;

/**
 * Hands the answers to deleteProfile to the support implementation.
 */
public final class DeleteProfileHandler extends ProfileAnswerHandler {

    /**
     * Handles answers exactly as ProfileAnswerHandler does.
     */
    public DeleteProfileHandler(MyGamesSupportImpl base) {
        super(base);
    }
}
