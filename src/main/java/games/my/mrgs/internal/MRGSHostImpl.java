/*
 * Keeps one base URL and builds each endpoint by appending a fixed path to it, so changing the
 * base with setHost moves every endpoint at once.
 */
package games.my.mrgs.internal;

import android.net.Uri;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * URL layout under the base "http(s)://server/":
 * api/ (legacy actions), api/secure/ (legacy actions sent SECURE), events/&lt;endpoint&gt; (tracker
 * batches), payments/google/&lt;appId&gt;, mygames/products/&lt;appId&gt;, compliance/&lt;projectId&gt;.
 */
public final class MRGSHostImpl implements MRGSHost {
    private static final String DEFAULT_HOST = "http://localhost:8080/";

    /**
     * Volatile so a base set on one thread is seen by getters on others.
     */
    private volatile String host = DEFAULT_HOST;

    public void setHost(String host) {
        MRGSLog.d("MRGSHost setHost: " + host);
        // An empty value restores the default base.
        if (MRGSStringUtils.isEmpty(host)) {
            this.host = DEFAULT_HOST;
        } else {
            // A trailing slash is added when missing, so base + "api/" never runs the two parts
            // together.
            this.host = host.endsWith("/") ? host : host + "/";
        }
    }

    @Override
    public String getHost() {
        return host;
    }

    @Override
    public boolean isUsingDefaultHost() {
        // Exact string match, so passing the default base to setHost explicitly also counts as
        // default.
        return DEFAULT_HOST.equals(host);
    }

    @Override
    public String getAPI() {
        return host + "api/";
    }

    @Override
    public String getSSLAPI() {
        return host + "api/secure/";
    }

    @Override
    public String getEventsAPI() {
        return host + "events/";
    }

    @Override
    public String paymentsGoogle(String appId) {
        return host + "payments/google/" + appId;
    }

    @Override
    public String mygamesProducts(String appId) {
        return host + "mygames/products/" + appId;
    }

    @Override
    public String complianceInfo(String projectId) {
        // The project id is percent-encoded, whereas the app ids in the other paths are appended
        // as given.
        return host + "compliance/" + Uri.encode(projectId);
    }
}
