package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.List;
import java.util.Map;

/**
 * Starts the Facebook Graph stand-in once per sandbox and routes this JVM's https requests (the
 * SDK's https://graph.&lt;domain&gt; and the avatar downloads) to it on 127.0.0.1.
 */
public final class FacebookTestRoute {
    /**
     * Null until the first graph call; it also marks that setup has run for this class.
     */
    private static FacebookGraphStandIn graph;

    /**
     * The private constructor means the class is used only through its static method.
     */
    private FacebookTestRoute() {
    }

    public static synchronized FacebookGraphStandIn graph() throws IOException {
        if (graph == null) {
            graph = new FacebookGraphStandIn().start();
            // The port goes into a JVM-wide system property because the installed handler may come
            // from an earlier sandbox and cannot read this class's field.
            System.setProperty("facebook.graph.port", String.valueOf(graph.port()));
            try {
                // setURLStreamHandlerFactory throws an Error if a factory is already set, which
                // the catch below absorbs.
                URL.setURLStreamHandlerFactory(protocol -> protocol.equals("https") ? new URLStreamHandler() {
                    @Override
                    protected URLConnection openConnection(URL u) throws IOException {
                        // getFile keeps the path and query of the original URL and drops its host
                        // and port.
                        URL local = new URL("http", "127.0.0.1", Integer.getInteger("facebook.graph.port"), u.getFile());
                        // Loopback is built with the original https URL, so getURL still reports
                        // it, while all I/O goes through the http connection.
                        return new Loopback(u, (HttpURLConnection) local.openConnection());
                    }
                } : null);
            } catch (Error alreadySet) {
                // Set by an earlier sandbox of this JVM; it reads the port of the newest stand-in.
            }
        }
        return graph;
    }

    /**
     * The connection to the stand-in. Android's connection reads a bodiless request sent in
     * chunked streaming mode (as the SDK's GET requests are); the JVM's refuses it, so that mode
     * is left out.
     */
    private static final class Loopback extends HttpURLConnection {
        private final HttpURLConnection to;

        Loopback(URL url, HttpURLConnection to) {
            super(url);
            this.to = to;
        }

        /**
         * The chunk size is ignored, so to sends its body in its own default mode.
         */
        @Override public void setChunkedStreamingMode(int chunk) { }
        @Override public void setRequestMethod(String method) throws ProtocolException { to.setRequestMethod(method); }
        @Override public String getRequestMethod() { return to.getRequestMethod(); }
        @Override public void setRequestProperty(String key, String value) { to.setRequestProperty(key, value); }
        @Override public void addRequestProperty(String key, String value) { to.addRequestProperty(key, value); }
        @Override public String getRequestProperty(String key) { return to.getRequestProperty(key); }
        @Override public void setDoOutput(boolean doOutput) { to.setDoOutput(doOutput); }
        @Override public void setDoInput(boolean doInput) { to.setDoInput(doInput); }
        @Override public void setUseCaches(boolean useCaches) { to.setUseCaches(useCaches); }
        @Override public void setInstanceFollowRedirects(boolean follow) { to.setInstanceFollowRedirects(follow); }
        @Override public void setConnectTimeout(int timeout) { to.setConnectTimeout(timeout); }
        @Override public void setReadTimeout(int timeout) { to.setReadTimeout(timeout); }
        @Override public void connect() throws IOException { to.connect(); }
        @Override public void disconnect() { to.disconnect(); }
        /**
         * Reports false without asking to, since the connection goes straight to the local
         * address.
         */
        @Override public boolean usingProxy() { return false; }
        @Override public OutputStream getOutputStream() throws IOException { return to.getOutputStream(); }
        @Override public InputStream getInputStream() throws IOException { return to.getInputStream(); }
        @Override public InputStream getErrorStream() { return to.getErrorStream(); }
        @Override public int getResponseCode() throws IOException { return to.getResponseCode(); }
        @Override public String getResponseMessage() throws IOException { return to.getResponseMessage(); }
        @Override public String getContentType() { return to.getContentType(); }
        @Override public String getContentEncoding() { return to.getContentEncoding(); }
        @Override public int getContentLength() { return to.getContentLength(); }
        /**
         * URLConnection's inherited helpers such as getHeaderFieldInt, getDate and
         * getContentLengthLong call getHeaderField(String), so they also read to's headers.
         */
        @Override public String getHeaderField(String name) { return to.getHeaderField(name); }
        @Override public String getHeaderField(int n) { return to.getHeaderField(n); }
        @Override public String getHeaderFieldKey(int n) { return to.getHeaderFieldKey(n); }
        @Override public Map<String, List<String>> getHeaderFields() { return to.getHeaderFields(); }
    }
}
