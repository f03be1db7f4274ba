package games.my.mrgs.authentication.facebook.internal;

/**
 * What the mobile Facebook implementation is set up with: the Facebook application id and the
 * applications value of the SDK.
 */
public final class AppSettings {
    private final String appId;
    private final String applications;

    public AppSettings(String appId, String applications) {
        this.appId = appId;
        this.applications = applications;
    }

    public String getAppId() {
        return appId;
    }

    public String getApplications() {
        return applications;
    }
}
