/*
 * Holds the AppsFlyer integration settings that the analytics module reads at startup. The public
 * init() factory rejects a null or empty dev key. Every other field has a setter and a default:
 * payment forwarding and unified deep linking start enabled, and the other flags start disabled.
 * copy() and toString() each list every field by hand, so any new field must be added to the copy
 * constructor and to toString as well.
 */
package games.my.mrgs.analytics;

import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * Provides integration parameters for AppsFlyer.
 * <p>
 * Parameters can be created programmatically:
 * <pre>
 *         MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init(devKey);
 *         params.setDebuggable(BuildConfig.DEBUG);
 *     </pre>
 */
public final class MRGSAppsFlyerParams implements MRGSModuleParams {

    /**
     * Final and set only through a constructor. Only init() validates it, and the String
     * constructor is package-private and skips that check.
     */
    private final String devKey;
    /**
     * Null unless set. When settings are read from JSON by AppsFlyerUtils it becomes an empty
     * string if the key is absent, because optString returns "" for a missing key.
     */
    private String appInviteOneLink;

    private boolean isDebuggable = false;
    private boolean isForwardMetricsEnabled = false;
    private boolean isForwardPaymentsEnabled = true;

    private boolean shouldUseDeviceIdAsUserId = false;
    private boolean waitForCustomerUserIdEnabled = false;

    private boolean unifiedDeepLinkingEnabled = true;

    /**
     * Preconditions.checkStringNotEmpty runs before construction, so an instance returned from
     * here never has an empty dev key.
     */
    public static MRGSAppsFlyerParams init(String devKey) {
        Preconditions.checkStringNotEmpty(devKey, "AppsFlyer devKey cannot be null or empty.");
        return new MRGSAppsFlyerParams(devKey);
    }

    /**
     * Field-by-field copy used by copy(). All eight fields are copied, so the copy and the source
     * can then be changed independently of each other.
     */
    MRGSAppsFlyerParams(MRGSAppsFlyerParams params) {
        this.devKey = params.devKey;
        this.appInviteOneLink = params.appInviteOneLink;
        this.isDebuggable = params.isDebuggable;
        this.isForwardMetricsEnabled = params.isForwardMetricsEnabled;
        this.isForwardPaymentsEnabled = params.isForwardPaymentsEnabled;
        this.shouldUseDeviceIdAsUserId = params.shouldUseDeviceIdAsUserId;
        this.waitForCustomerUserIdEnabled = params.waitForCustomerUserIdEnabled;
        this.unifiedDeepLinkingEnabled = params.unifiedDeepLinkingEnabled;
    }

    MRGSAppsFlyerParams(String devKey) {
        this.devKey = devKey;
    }

    public String getDevKey() {
        return devKey;
    }

    public String getAppInviteOneLink() {
        return appInviteOneLink;
    }

    public void setAppInviteOneLink(String appInviteOneLink) {
        this.appInviteOneLink = appInviteOneLink;
    }

    public boolean isDebuggable() {
        return isDebuggable;
    }

    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    public boolean isForwardMetricsEnabled() {
        return isForwardMetricsEnabled;
    }

    /**
     * Enables MRGSAnalytics forwarding to Appsflyer servers.
     *
     * @param forwardMetricsEnabled If <i>true</i> enables forwarding metrics.
     */
    public void setForwardMetricsEnabled(boolean forwardMetricsEnabled) {
        isForwardMetricsEnabled = forwardMetricsEnabled;
    }

    public boolean isForwardPaymentsEnabled() {
        return isForwardPaymentsEnabled;
    }

    /**
     * Enables payments forwarding to Appsflyer servers.
     *
     * @param forwardPaymentsEnabled If <i>true</i> enables forwarding payment events.
     */
    public void setForwardPaymentsEnabled(boolean forwardPaymentsEnabled) {
        this.isForwardPaymentsEnabled = forwardPaymentsEnabled;
    }

    public boolean shouldUseDeviceIdAsUserId() {
        return shouldUseDeviceIdAsUserId;
    }

    public void setUseDeviceIdAsUserId(boolean useDeviceIdAsUserId) {
        this.shouldUseDeviceIdAsUserId = useDeviceIdAsUserId;
    }

    public boolean getWaitForCustomerUserIdEnabled() {
        return waitForCustomerUserIdEnabled;
    }

    public void setWaitForCustomerUserIdEnabled(boolean waitForCustomerUserIdEnabled) {
        this.waitForCustomerUserIdEnabled = waitForCustomerUserIdEnabled;
    }

    public boolean isUnifiedDeepLinkingEnabled() {
        return unifiedDeepLinkingEnabled;
    }

    public void setUnifiedDeepLinkingEnabled(boolean unifiedDeepLinkingEnabled) {
        this.unifiedDeepLinkingEnabled = unifiedDeepLinkingEnabled;
    }

    @Override
    public MRGSAppsFlyerParams copy() {
        return new MRGSAppsFlyerParams(this);
    }

    @Override
    public String toString() {
        // The dev key goes through cutCredentials before being printed, so the full key does not
        // appear in the string. The other values are printed as they are.
        return "MRGSAppsFlyerParams{" +
                "devKey='" + MRGSStringUtils.cutCredentials(devKey) + '\'' +
                ", appInviteOneLink='" + appInviteOneLink + '\'' +
                ", isDebuggable=" + isDebuggable +
                ", isForwardMetricsEnabled=" + isForwardMetricsEnabled +
                ", isForwardPaymentsEnabled=" + isForwardPaymentsEnabled +
                ", useDeviceIdAsUserId=" + shouldUseDeviceIdAsUserId +
                ", waitForCustomerUserIdEnabled=" + waitForCustomerUserIdEnabled +
                ", unifiedDeepLinkingEnabled=" + unifiedDeepLinkingEnabled +
                '}';
    }
}
