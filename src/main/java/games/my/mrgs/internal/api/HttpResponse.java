/*
 * A finished answer: status, status message, whole body text and the request that produced it.
 */
package games.my.mrgs.internal.api;

/**
 * An HTTP answer with its whole body read as text.
 */
public final class HttpResponse {
    private final HttpRequest request;
    private final int code;
    private final String message;
    private final String body;

    public HttpResponse(HttpRequest request, int code, String message, String body) {
        this.request = request;
        this.code = code;
        this.message = message;
        this.body = body;
    }

    public HttpRequest request() {
        return request;
    }

    public boolean isSuccessful() {
        // Only 2xx codes count, e.g. 204 is successful but 304 and 404 are not.
        return code >= 200 && code < 300;
    }

    public int code() {
        return code;
    }

    public String message() {
        return message;
    }

    public String body() {
        return body;
    }

    @Override
    public String toString() {
        // Reads the request's url, so it needs a non-null request.
        return "HttpResponse{code=" + code + ", message=" + message + ", url=" + request.url() + "}";
    }
}
