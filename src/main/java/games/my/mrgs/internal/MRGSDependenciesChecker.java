package games.my.mrgs.internal;

/**
 * The version of the dependencies set built with this SDK.
 */
public final class MRGSDependenciesChecker {
    static final String DEPENDENCIES_VERSION = "6.12.0";

    private MRGSDependenciesChecker() {
    }

    /**
     * Exact string match; there is no range or prefix comparison.
     */
    public static boolean hasSameVersion(String version) {
        return DEPENDENCIES_VERSION.equals(version);
    }
}
