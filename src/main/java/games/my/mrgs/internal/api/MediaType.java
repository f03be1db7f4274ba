/*
 * Two fixed content types whose toString is the header value RestClient sends as Content-Type.
 */
package games.my.mrgs.internal.api;

/**
 * Content type of a request body.
 */
public final class MediaType {
    public static final MediaType APPLICATION_FORM = new MediaType("application/x-www-form-urlencoded; charset=utf-8");
    public static final MediaType APPLICATION_JSON = new MediaType("application/json; charset=utf-8");

    private final String value;

    /**
     * Private, so only the two constants exist.
     */
    private MediaType(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }
}
