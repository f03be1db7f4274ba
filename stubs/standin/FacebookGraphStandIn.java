package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stands in for Facebook's Graph server (graph.facebook.com and the gaming graph graph.fb.gg): a
 * small HTTP server on 127.0.0.1 that keeps accounts, their friends, pictures and app requests,
 * and the tokens it issued. It answers `me` and users by id, `me/friends`, `me/apprequests`, the
 * deletion of an app request and `<id>/picture` from what it holds, for the account of the token
 * the request carries. No token is valid until a test's own call has someone log in (through the
 * login screen or cloud daemon stand-ins, which ask {@link #issueToken}).
 */
public final class FacebookGraphStandIn {
    private static final class Account {
        final String id;
        final String name;
        final byte[] picture;
        final Set<String> friends = new LinkedHashSet<>();

        Account(String id, String name, byte[] picture) {
            this.id = id;
            this.name = name;
            this.picture = picture;
        }
    }

    private final Map<String, Account> accounts = new ConcurrentHashMap<>();
    private final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** App requests by id ("<request>_<recipient>"), each with from, to, message. */
    private final Map<String, JSONObject> requests = new LinkedHashMap<>();
    private final AtomicInteger counter = new AtomicInteger();
    private HttpServer server;

    public synchronized FacebookGraphStandIn start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void addAccount(String id, String name, byte[] picture) {
        accounts.put(id, new Account(id, name, picture));
    }

    public void makeFriends(String a, String b) {
        accounts.get(a).friends.add(b);
        accounts.get(b).friends.add(a);
    }

    /** A new token for the account; what a login gives. */
    public String issueToken(String userId) {
        if (!accounts.containsKey(userId)) {
            throw new IllegalArgumentException("no account " + userId);
        }
        String token = "EAA" + counter.incrementAndGet() + userId;
        tokens.put(token, userId);
        return token;
    }

    /** The account that holds token, or null. */
    public String userOf(String token) {
        return token == null ? null : tokens.get(token);
    }

    public List<String> friendsOf(String userId) {
        return new ArrayList<>(accounts.get(userId).friends);
    }

    /** Records an app request from one account to others; answers the request id. */
    public synchronized String sendRequest(String from, String message, List<String> to) throws Exception {
        String id = String.valueOf(1000 + counter.incrementAndGet());
        for (String recipient : to) {
            if (!accounts.containsKey(recipient)) {
                throw new IllegalArgumentException("no account " + recipient);
            }
            requests.put(id + "_" + recipient, new JSONObject().put("id", id + "_" + recipient)
                    .put("from", user(accounts.get(from), false)).put("to", recipient).put("message", message));
        }
        return id;
    }

    private JSONObject user(Account account, boolean withPicture) throws Exception {
        JSONObject user = new JSONObject().put("id", account.id).put("name", account.name);
        // The picture is added to every user in these answers, and the fields parameter is never
        // read. The real Graph API gives only id and name for a user unless fields names more.
        return withPicture ? user.put("picture", new JSONObject().put("data", new JSONObject()
                .put("url", "https://graph.facebook.com/" + account.id + "/picture"))) : user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        int code = 200;
        byte[] body;
        String type = "application/json";
        try {
            Map<String, String> params = new LinkedHashMap<>();
            parse(exchange.getRequestURI().getRawQuery(), params);
            parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            String method = params.containsKey("method") ? params.get("method").toUpperCase() : exchange.getRequestMethod();
            // The version segment ("/v16.0") is optional.
            String path = exchange.getRequestURI().getPath().replaceFirst("^/v\\d+\\.\\d+", "").replaceFirst("^/+", "");
            String[] parts = path.split("/");
            if (parts.length == 2 && parts[1].equals("picture") && accounts.containsKey(parts[0])) {
                type = "image/png";
                // The PNG bytes are sent with status 200 and no token is checked, where the real
                // picture edge answers with a redirect to the image unless redirect=false is
                // passed.
                body = accounts.get(parts[0]).picture;
            } else {
                String me = userOf(params.get("access_token"));
                if (me == null) {
                    throw new GraphError(400, 190, "Invalid OAuth access token.");
                }
                body = answer(me, method, parts).toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (GraphError e) {
            code = e.status;
            body = e.json().getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            code = 500;
            body = new GraphError(500, 1, String.valueOf(e)).json().getBytes(StandardCharsets.UTF_8);
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private synchronized Object answer(String me, String method, String[] parts) throws Exception {
        String first = parts[0].equals("me") ? me : parts[0];
        if (method.equals("DELETE") && parts.length == 1) {
            JSONObject request = requests.get(first);
            if (request == null || !request.getString("to").equals(me)) {
                throw new GraphError(400, 100, "Unsupported delete request.");
            }
            requests.remove(first);
            return new JSONObject().put("success", true);
        }
        if (!method.equals("GET") || !accounts.containsKey(first)) {
            throw new GraphError(404, 803, "Some of the aliases you requested do not exist: " + String.join("/", parts));
        }
        if (parts.length == 1) {
            return user(accounts.get(first), true);
        }
        JSONArray data = new JSONArray();
        if (parts[1].equals("friends")) {
            for (String friend : accounts.get(first).friends) {
                data.put(user(accounts.get(friend), true));
            }
        } else if (parts[1].equals("apprequests")) {
            for (JSONObject request : requests.values()) {
                if (request.getString("to").equals(first)) {
                    data.put(new JSONObject(request.toString()));
                }
            }
        } else {
            throw new GraphError(400, 2500, "Unknown path components: /" + parts[1]);
        }
        return new JSONObject().put("data", data);
    }

    private static void parse(String query, Map<String, String> into) throws Exception {
        if (query == null || query.isEmpty() || query.startsWith("--")) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
    }

    private static final class GraphError extends Exception {
        final int status;
        final int code;

        GraphError(int status, int code, String message) {
            super(message);
            this.status = status;
            this.code = code;
        }

        String json() {
            return "{\"error\":{\"message\":" + JSONObject.quote(getMessage()) + ",\"type\":\"OAuthException\",\"code\":" + code + "}}";
        }
    }
}
