package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Stands in for the SDK's server on 127.0.0.1 (port chosen by the system). It keeps one
 * application (id, secret, platform, bundle id, server data, remote config) as the server's
 * console would, answers each request from what it carries and that application, and records
 * every request so callers can see what reached it.
 *
 * URL layout (base = {@link #url()}, the SDK is pointed at it with MRGService setHost):
 * <ul>
 * <li>api/ and api/secure/ - legacy actions: GET query "action=...&...&hash=H", form field POST
 * holding "k=v&k2=v2" (URL-encoded values); H must be md5(query-before-hash + "&" + POST + "&" +
 * secret) and appId must be the application's, else 403. Answers {"action":..,"currentTime":..,..}.
 * Built in: registration, online, addMetric, Tracking, config, checkIntegration, ServerData,
 * PromoBanners, LogToServer.</li>
 * <li>events/&lt;endpoint&gt; - tracker batches, JSON {"appId":..,"events":[..]}.</li>
 * <li>payments/google/&lt;appId&gt;, mygames/products/&lt;appId&gt;, mygames/market/ and mygames/pay/, compliance/&lt;projectId&gt; -
 * answered by handlers other parts add with {@link #onPath}.</li>
 * </ul>
 * Other parts add their legacy actions with {@link #onAction} (e.g. BankCheckReceipt).
 */
public final class MRGSServerStandIn {

    /** Computes the answer to one request; throw {@link HttpError} for a non-200 status. */
    public interface Handler {
        JSONObject answer(Request request) throws Exception;
    }

    public static final class HttpError extends Exception {
        final int code;

        public HttpError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** An answer that is a file's content rather than JSON. */
    public static final class FileAnswer extends JSONObject {
        final byte[] content;
        final String type;

        public FileAnswer(byte[] content, String type) {
            this.content = content;
            this.type = type;
        }
    }

    /** The application as configured on the server. */
    public static final class App {
        public final String appId;
        public final String secret;
        public String platform = "android";
        public String bundleId = "";
        public String paymentsSecret = "";
        public final JSONObject serverData = new JSONObject();
        public final JSONObject promoBanners = new JSONObject();
        public final JSONObject remoteConfig = new JSONObject();

        App(String appId, String secret) {
            this.appId = appId;
            this.secret = secret;
        }
    }

    /** One received request. For legacy actions get/post hold the decoded fields. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, String> get;
        public final Map<String, String> post;
        /** The raw query string of the URL (null when there is none). */
        public String query;
        /** Why the server refused a legacy request (unknown appId, wrong hash); null if accepted. */
        public String rejection;

        Request(String method, String path, String body, Map<String, String> get, Map<String, String> post) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.get = get;
            this.post = post;
        }

        public String action() {
            return get.get("action");
        }

        /** A POST field written as JSON (nested map), or the whole body for plain JSON calls. */
        public JSONObject json(String postField) throws Exception {
            return new JSONObject(postField == null ? body : post.get(postField));
        }

        @Override
        public String toString() {
            return method + " " + path + " " + get + " " + post + (post.isEmpty() ? " " + body : "");
        }
    }

    private final App app;
    private final Map<String, Handler> actions = new ConcurrentHashMap<>();
    private final Map<String, Handler> paths = new ConcurrentHashMap<>();
    private final List<Request> received = new ArrayList<>();
    private HttpServer server;

    public MRGSServerStandIn(String appId, String secret) {
        this.app = new App(appId, secret);
        onAction("registration", r -> new JSONObject().put("response", new JSONObject().put("registered", 1)));
        onAction("online", r -> new JSONObject().put("response", "OK"));
        onAction("addMetric", r -> new JSONObject().put("response", "OK")
                .put("metrics", "1".equals(r.get.get("multimetrics")) ? new org.json.JSONArray(r.post.get("metrics")).length() : 1));
        onAction("Tracking", r -> new JSONObject().put("response", r.post.containsKey("tracking") ? "OK" : "no tracking"));
        onAction("LogToServer", r -> new JSONObject().put("response", "OK"));
        onAction("ServerData", r -> new JSONObject().put("response", new JSONObject().put("client", app.serverData)));
        onAction("PromoBanners", r -> new JSONObject().put("response", new JSONObject().put("client", app.promoBanners)));
        onAction("config", r -> new JSONObject().put("response", new JSONObject(app.remoteConfig.toString())
                .put("mobTrackingEnabled", "1".equals(r.post.get("mobTrackingEnabled")))));
        onAction("checkIntegration", this::checkIntegration);
        onPath("events/", r -> new JSONObject().put("status", 200)
                .put("received", r.json(null).getJSONArray("events").length()));
    }

    public App app() {
        return app;
    }

    public synchronized MRGSServerStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Answers the legacy action (replaces an earlier handler of that action). */
    public void onAction(String action, Handler handler) {
        actions.put(action, handler);
    }

    /** Answers plain HTTP calls whose path (without the leading "/") starts with prefix. */
    public void onPath(String prefix, Handler handler) {
        paths.put(prefix, handler);
    }

    /** Requests received so far whose action, or path without the leading "/", is key. */
    public List<Request> received(String key) {
        List<Request> result = new ArrayList<>();
        synchronized (received) {
            for (Request request : received) {
                if (key.equals(request.action()) || key.equals(request.path)) {
                    result.add(request);
                }
            }
        }
        return result;
    }

    /** Waits up to timeoutMs until count requests matching key were received. */
    public List<Request> await(String key, int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (received(key).size() < count && System.currentTimeMillis() < end) {
                received.wait(Math.max(1, end - System.currentTimeMillis()));
            }
        }
        return received(key);
    }

    private JSONObject checkIntegration(Request request) throws Exception {
        JSONObject response = new JSONObject()
                .put("invalid_platform", app.platform.equalsIgnoreCase(request.post.get("platform")) ? 0 : 1)
                .put("empty_payments_secret", "1".equals(request.post.get("is_using_mrgs_bank")) && app.paymentsSecret.isEmpty() ? 1 : 0)
                .put("invalid_payments_settings", "")
                .put("application_id", app.bundleId);
        return new JSONObject().put("response", response);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = read(exchange.getRequestBody());
        int code = 200;
        JSONObject answer;
        Request request;
        try {
            if (path.startsWith("api/")) {
                request = legacy(exchange, path, body);
            } else {
                request = new Request(exchange.getRequestMethod(), path, body, new LinkedHashMap<>(), new LinkedHashMap<>());
            }
            request.query = exchange.getRequestURI().getRawQuery();
            record(request);
            if (request.rejection != null) {
                throw new HttpError(403, request.rejection);
            }
            answer = answer(request);
            if (answer == null) {
                throw new HttpError(404, "nothing answers " + path);
            }
        } catch (HttpError e) {
            code = e.code;
            answer = json("errorText", e.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = json("errorText", String.valueOf(e));
        }
        byte[] bytes = answer instanceof FileAnswer ? ((FileAnswer) answer).content : answer.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer instanceof FileAnswer ? ((FileAnswer) answer).type : "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject answer(Request request) throws Exception {
        if (request.action() != null) {
            Handler handler = actions.get(request.action());
            if (handler == null) {
                return null;
            }
            JSONObject answer = handler.answer(request);
            if (!answer.has("action")) {
                answer.put("action", request.action());
            }
            if (!answer.has("currentTime")) {
                answer.put("currentTime", System.currentTimeMillis() / 1000);
            }
            return answer;
        }
        for (Map.Entry<String, Handler> entry : paths.entrySet()) {
            if (request.path.startsWith(entry.getKey())) {
                return entry.getValue().answer(request);
            }
        }
        return null;
    }

    private Request legacy(HttpExchange exchange, String path, String body) throws Exception {
        String query = exchange.getRequestURI().getRawQuery();
        int hashAt = query != null ? query.lastIndexOf("&hash=") : -1;
        if (hashAt < 0) {
            throw new HttpError(400, "no hash");
        }
        String sGet = query.substring(0, hashAt);
        String hash = query.substring(hashAt + "&hash=".length());
        String sPost = decode(body).getOrDefault("POST", "");
        Request request = new Request(exchange.getRequestMethod(), path, body, decode(sGet), decode(sPost));
        if (!app.appId.equals(request.get.get("appId"))) {
            request.rejection = "unknown appId " + request.get.get("appId");
        } else if (!md5((sGet + "&" + sPost + "&" + app.secret).getBytes(StandardCharsets.UTF_8)).equals(hash)) {
            request.rejection = "wrong hash";
        }
        return request;
    }

    private void record(Request request) {
        synchronized (received) {
            received.add(request);
            received.notifyAll();
        }
    }

    private static Map<String, String> decode(String form) throws Exception {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            fields.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
        }
        return fields;
    }

    static String md5(byte[] data) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static JSONObject json(String key, Object value) {
        try {
            return new JSONObject().put(key, value);
        } catch (Exception e) {
            return new JSONObject();
        }
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
