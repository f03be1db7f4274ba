/*
 * Holds fixed timeouts and an interceptor list, both copied from a Builder when built. newCall
 * wraps a request in a Call, which walks the interceptors and ends in send. send performs one
 * blocking HttpURLConnection exchange and returns the status, message and UTF-8 body text.
 * newBuilder copies the settings so a changed client can be derived without affecting this one.
 */
package games.my.mrgs.internal.api;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * HTTP client on HttpURLConnection: each call runs the interceptors in the order they were added,
 * then the network.
 */
public final class RestClient {
    private final int connectTimeoutMillis;
    private final int readTimeoutMillis;
    private final List<Interceptor> interceptors;

    private RestClient(Builder builder) {
        this.connectTimeoutMillis = builder.connectTimeoutMillis;
        this.readTimeoutMillis = builder.readTimeoutMillis;
        // Copied and made unmodifiable, so later changes to the builder don't reach this client.
        this.interceptors = Collections.unmodifiableList(new ArrayList<>(builder.interceptors));
    }

    public Builder newBuilder() {
        Builder builder = new Builder();
        builder.connectTimeoutMillis = connectTimeoutMillis;
        builder.readTimeoutMillis = readTimeoutMillis;
        // The new builder gets its own list of the same interceptor objects, so adding to it
        // leaves this client unchanged.
        builder.interceptors.addAll(interceptors);
        return builder;
    }

    public Call newCall(HttpRequest request) {
        return new Call(this, request);
    }

    List<Interceptor> interceptors() {
        return interceptors;
    }

    HttpResponse send(HttpRequest request) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.url()).openConnection();
        try {
            connection.setConnectTimeout(connectTimeoutMillis);
            connection.setReadTimeout(readTimeoutMillis);
            connection.setRequestMethod(request.method());
            HttpRequest.Body body = request.body();
            // Only a request with a body writes output; the body's media type sets Content-Type
            // and its UTF-8 byte length fixes the stream length.
            if (body != null) {
                byte[] bytes = body.content().getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", body.mediaType().toString());
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(bytes);
                }
            }
            int code = connection.getResponseCode();
            // Codes of 400 and up come from the error stream because getInputStream throws for
            // them, so a 404 returns a response instead of an IOException.
            InputStream in = code >= 400 ? connection.getErrorStream() : connection.getInputStream();
            return new HttpResponse(request, code, connection.getResponseMessage(), readAll(in));
        } finally {
            // Runs even if writing or reading throws, releasing the connection.
            connection.disconnect();
        }
    }

    /**
     * A null stream, which getErrorStream can return, yields an empty string; otherwise the stream
     * is closed after reading and decoded as UTF-8 whatever charset the server declared.
     */
    static String readAll(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = stream.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    public static final class Builder {
        /**
         * Both timeouts default to 10 seconds.
         */
        private int connectTimeoutMillis = 10_000;
        private int readTimeoutMillis = 10_000;
        private final List<Interceptor> interceptors = new ArrayList<>();

        public Builder connectTimeout(long timeout, TimeUnit unit) {
            // Converted to milliseconds and cast to int, e.g. 30 seconds becomes 30000.
            this.connectTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        public Builder readTimeout(long timeout, TimeUnit unit) {
            this.readTimeoutMillis = (int) unit.toMillis(timeout);
            return this;
        }

        /**
         * Run in the order added: the first added sees the request first and the response last.
         */
        public Builder addInterceptor(Interceptor interceptor) {
            interceptors.add(interceptor);
            return this;
        }

        public RestClient build() {
            return new RestClient(this);
        }
    }
}
