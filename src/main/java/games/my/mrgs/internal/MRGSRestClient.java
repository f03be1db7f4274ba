/*
 * Builds and runs one blocking HTTP request with HttpURLConnection and keeps its status code and
 * body text for the caller. AddHeader and AddParam collect pairs in order. Execute then encodes
 * the parameters as a form string. For GET it appends that string to the URL, and for POST it
 * writes it as the body. It stores the outcome that getResponse and getResponseCode return. The
 * getters hold their defaults until Execute reaches the response, and each later Execute
 * overwrites them.
 */
package games.my.mrgs.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * HTTP client of the legacy transfer manager: headers, form parameters and one blocking call.
 */
public class MRGSRestClient {
    /**
     * Applied both to connecting and to each read of the answer.
     */
    private static final int TIMEOUT_MS = 30_000;

    public enum RequestMethod {
        GET, POST
    }

    private final String url;
    /**
     * Each entry is a two-element {name, value} pair kept in the order added; a repeated name is
     * applied twice, and setRequestProperty makes the later value win.
     */
    private final List<String[]> headers = new ArrayList<>();
    /**
     * Same {name, value} pairs; duplicates are kept, so a repeated name appears twice in the form.
     */
    private final List<String[]> params = new ArrayList<>();

    private String response;
    private int responseCode;

    public MRGSRestClient(String url) {
        this.url = url;
    }

    public void AddHeader(String name, String value) {
        headers.add(new String[]{name, value});
    }

    public void AddParam(String name, String value) {
        params.add(new String[]{name, value});
    }

    public String getResponse() {
        return response;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public void Execute(RequestMethod method) throws IOException {
        String form = formatParams();
        String target = url;
        // Only GET puts the form into the URL; a url that already has a query gets '&a=b'
        // appended, one without gets '?a=b'.
        if (method == RequestMethod.GET && !form.isEmpty()) {
            target = url + (url.contains("?") ? "&" : "?") + form;
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(target).openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestMethod(method.name());
            for (String[] header : headers) {
                connection.setRequestProperty(header[0], header[1]);
            }
            // POST writes the form as a fixed-length UTF-8 body even when it is empty, and the
            // Content-Type set here replaces any caller header of that name because it comes after
            // the header loop.
            if (method == RequestMethod.POST) {
                byte[] body = form.getBytes(StandardCharsets.UTF_8);
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            // Codes of 400 and up are read from the error stream, since getInputStream throws for
            // them.
            responseCode = connection.getResponseCode();
            response = read(responseCode >= 400 ? connection.getErrorStream() : connection.getInputStream());
        } finally {
            // Runs whether or not writing or reading throws; after an exception before the
            // response, the previous response fields stay as they were.
            connection.disconnect();
        }
    }

    /**
     * Joins pairs as name=value with '&', URL-encoding both in UTF-8; a null value becomes empty,
     * e.g. (a, null), (b, "x y") gives "a=&b=x+y", and no params give an empty string.
     */
    private String formatParams() throws IOException {
        StringBuilder form = new StringBuilder();
        for (String[] param : params) {
            if (form.length() > 0) {
                form.append('&');
            }
            form.append(URLEncoder.encode(param[0], "UTF-8")).append('=')
                    .append(URLEncoder.encode(param[1] != null ? param[1] : "", "UTF-8"));
        }
        return form.toString();
    }

    /**
     * A null stream, which getErrorStream can return, yields an empty string; otherwise it is read
     * fully in 4096-byte chunks, closed, and decoded as UTF-8 whatever charset the server
     * declared.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = stream.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
