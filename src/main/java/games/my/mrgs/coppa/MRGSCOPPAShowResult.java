/*
 * Holds the age-check answer. isChild is true when the user answered "No" to being 13 or older.
 */
package games.my.mrgs.coppa;

/**
 * The answer of the age check.
 */
public final class MRGSCOPPAShowResult {

    private final boolean isChild;

    public MRGSCOPPAShowResult(boolean isChild) {
        this.isChild = isChild;
    }

    public boolean isChild() {
        return isChild;
    }

    @Override
    public String toString() {
        return "MRGSCOPPAShowResult{isChild=" + isChild + "}";
    }
}
