package games.my.mrgs.authentication.facebook.internal;

/**
 * What the mobile Facebook implementation is set up with: the Facebook application id (the
 * module also hands over the SDK's applications value, which nothing reads).
 */
public final class AppSettings {
    private final String appId;

    public AppSettings(String appId, String applications) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }
}
