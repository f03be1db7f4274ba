/*
 * Serves byte arrays from the public files map over a local HttpServer bound to a free port,
 * choosing the array by request path. The constructor also replaces the JVM-wide default
 * ProxySelector: requests for one fixed host name go through this server as an HTTP proxy, and
 * every other URI connects directly. close() puts back the selector captured at creation and stops
 * the server.
 */
package custom.downloader;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Local file host answering for obb.example (reached as its proxy), with Range support. */
public class ObbHost implements Closeable {
    /**
     * Concurrent because tests change it while the server thread reads it; a path with no entry
     * gets a 404.
     */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;
    /**
     * Captured as the instance is created, before the constructor installs its own selector.
     */
    private final ProxySelector previous = ProxySelector.getDefault();

    public ObbHost() throws IOException {
        // Port 0 lets the system choose a free port, and backlog 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::serve);
        server.start();
        final Proxy proxy = new Proxy(Proxy.Type.HTTP, server.getAddress());
        ProxySelector.setDefault(new ProxySelector() {
            @Override public List<Proxy> select(URI uri) {
                // Proxied requests carry an absolute URI, but serve uses only its path, so the
                // same map answers both direct and proxied requests.
                return Collections.singletonList("obb.example".equals(uri.getHost()) ? proxy : Proxy.NO_PROXY);
            }
            @Override public void connectFailed(URI uri, SocketAddress sa, IOException e) { }
        });
    }

    /**
     * A direct URL to this server, which the selector leaves unproxied.
     */
    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void serve(HttpExchange ex) throws IOException {
        byte[] body = files.get(ex.getRequestURI().getPath());
        String range = ex.getRequestHeaders().getFirst("Range");
        if (body == null) {
            // A length of -1 sends the 404 with no body.
            ex.sendResponseHeaders(404, -1);
        } else {
            // Takes the first number of a Range header such as "bytes=5000-" as the start; any end
            // value is ignored and the rest of the body is always sent.
            int from = range == null ? 0 : Integer.parseInt(range.replaceAll("\\D*(\\d+)-.*", "$1"));
            if (range != null) {
                ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (body.length - 1) + "/" + body.length);
            }
            // The length is the remaining byte count: for example 20000 - 5000 = 15000, sent as a
            // 206 with Content-Range "bytes 5000-19999/20000".
            ex.sendResponseHeaders(range == null ? 200 : 206, body.length - from);
            ex.getResponseBody().write(body, from, body.length - from);
        }
        ex.close();
    }

    @Override
    public void close() {
        ProxySelector.setDefault(previous);
        server.stop(0);
    }
}
