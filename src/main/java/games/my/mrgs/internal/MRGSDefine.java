/*
 * Holds constant strings used as keys when stored data is encoded. show_encript_string hands its
 * argument back unchanged, so callers such as MRGSApplicationImpl use the constant's own bytes.
 */
package games.my.mrgs.internal;

/**
 * Keys of the stored files' encoding.
 */
public final class MRGSDefine {
    public static final String ENCRIPT_BUFFER = "107ddcb47cbc93d3fa17e3b4e57c9c73";
    public static final String PASTEBOARD_ENCRYPT_APPLICATIONS = "857d8561d7d5774492b8ce05a3149602";
    public static final String PASTEBOARD_ENCRYPT_USERS = "78d609d47557fb39c7643c5cc151202f";
    public static final String SERVER_ENCRYPT = "b698218f9d81e79cf0e8e72e97d52339";

    private MRGSDefine() {
    }

    /**
     * Returns its argument unchanged.
     */
    public static String show_encript_string(String value) {
        return value;
    }
}
