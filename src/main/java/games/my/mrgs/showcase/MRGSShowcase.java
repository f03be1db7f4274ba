package games.my.mrgs.showcase;

import games.my.mrgs.showcase.internal.MRGSShowcaseImpl;

/**
 * The showcase of other games, fetched with the campaign check on the first app start.
 */
public abstract class MRGSShowcase {
    /**
     * Made with the class; callers cast it to MRGSShowcaseImpl for loading and answers.
     */
    private static final MRGSShowcase INSTANCE = new MRGSShowcaseImpl();

    public static MRGSShowcase getInstance() {
        return INSTANCE;
    }
}
