package games.my.mrgs.internal;

/**
 * The server URLs the SDK talks to, all built from one base.
 */
public interface MRGSHost {
    /**
     * The base URL; every other method appends a path to it.
     */
    String getHost();

    boolean isUsingDefaultHost();

    String getAPI();

    String getSSLAPI();

    String getEventsAPI();

    String paymentsGoogle(String appId);

    String mygamesProducts(String appId);

    String complianceInfo(String projectId);
}
