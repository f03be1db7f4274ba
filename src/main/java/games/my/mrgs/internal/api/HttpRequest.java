/*
 * Immutable request made by its Builder, which starts as GET with no body. post sets the method
 * and the body together, get clears the body, and build rejects a null or empty url. Body keeps a
 * media type and its text.
 */
package games.my.mrgs.internal.api;

/**
 * An HTTP request: url, method and, for POST, a body.
 */
public final class HttpRequest {
    private final String url;
    private final String method;
    private final Body body;

    private HttpRequest(Builder builder) {
        this.url = builder.url;
        this.method = builder.method;
        this.body = builder.body;
    }

    public String url() {
        return url;
    }

    public String method() {
        return method;
    }

    public Body body() {
        return body;
    }

    @Override
    public String toString() {
        return method + " " + url;
    }

    public static final class Builder {
        private String url;
        /**
         * GET by default, so a builder given only a url builds a GET.
         */
        private String method = "GET";
        private Body body;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * Clearing the body keeps a GET from carrying one left by an earlier post.
         */
        public Builder get() {
            this.method = "GET";
            this.body = null;
            return this;
        }

        public Builder post(Body body) {
            this.method = "POST";
            this.body = body;
            return this;
        }

        public HttpRequest build() {
            // Only the url is checked; method and body are whatever the builder last held.
            if (url == null || url.isEmpty()) {
                throw new IllegalStateException("url cannot be null or empty");
            }
            return new HttpRequest(this);
        }
    }

    public static final class Body {
        private final MediaType mediaType;
        private final String content;

        private Body(MediaType mediaType, String content) {
            this.mediaType = mediaType;
            this.content = content;
        }

        public static Body create(MediaType mediaType, String content) {
            // Null content becomes an empty string, so the client can always encode it and posts
            // zero bytes.
            return new Body(mediaType, content != null ? content : "");
        }

        public MediaType mediaType() {
            return mediaType;
        }

        public String content() {
            return content;
        }
    }
}
