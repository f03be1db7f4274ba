package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.internal.utils.Preconditions;
import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The configuration for the {@link MRGService}. Instance of the class contains all required params for the proper init and uses
 * in the initialization methods.
 */
@SuppressWarnings("unused")
public final class MRGServiceParams {
    /**
     * These keys are shared by the JSON constructor and toJson(). Renaming one changes the stored
     * format, and configurations saved under the old key will no longer be read.
     */
    private static final String J_APP_ID = "app_id";
    private static final String J_APP_SECRET = "app_secret";
    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUGGABLE = "is_debuggable";
    private static final String J_TEST_DEVICE = "is_test_device";
    private static final String J_CRASH_REPORT_ENABLED = "is_crash_report_enabled";
    private static final String J_PUSH_ICON = "push_icon";
    private static final String J_PUSH_ICON_LARGE = "push_icon_large";
    private static final String J_DEFERRED_PUSH_START = "deferred_push_start";
    private static final String J_CLEAR_NOTIFICATION_TRAY = "clear_notification_tray_enabled";
    private static final String J_SUBSTITUTION_BILLING = "substitution_billing";
    private static final String J_AUTOMATIC_PAYMENT_TRACKING = "automatic_payment_tracking";
    private static final String J_UTM_SOURCE = "utm_source";
    private static final String J_USER_ANONYMIZATION = "user_anonymization";

    /**
     * Set once at construction. Both public factories reject an empty appId or appSecret, and
     * init() also rejects a null platform.
     */
    private final String appId;
    private final String appSecret;
    private final MRGSPlatform platform;

    private boolean isDebuggable = false;
    private boolean isTestDevice = false;
    private boolean isCrashReportEnabled = false;

    private String pushIcon = null;
    private String pushIconLarge = null;
    private boolean deferredPushStart = false;
    /**
     * The JSON constructor falls back to the same true default when the key is missing.
     */
    private boolean isClearNotificationTrayEnabled = true; // as default

    private String substitutionBilling = null;

    private boolean automaticPaymentTracking = true;

    private String utmSource = null;

    private boolean isUserAnonymizationEnabled = false;

    /**
     * Field-by-field copy backing copy(). A new field must be added here too, or copies will
     * silently fall back to its default.
     */
    MRGServiceParams(MRGServiceParams params) {
        this.appId = params.appId;
        this.appSecret = params.appSecret;
        this.platform = params.platform;
        this.isDebuggable = params.isDebuggable;
        this.isTestDevice = params.isTestDevice;
        this.isCrashReportEnabled = params.isCrashReportEnabled;
        this.pushIcon = params.pushIcon;
        this.pushIconLarge = params.pushIconLarge;
        this.deferredPushStart = params.deferredPushStart;
        this.isClearNotificationTrayEnabled = params.isClearNotificationTrayEnabled;
        this.substitutionBilling = params.substitutionBilling;
        this.automaticPaymentTracking = params.automaticPaymentTracking;
        this.utmSource = params.utmSource;
        this.isUserAnonymizationEnabled = params.isUserAnonymizationEnabled;
    }

    /**
     * Performs no validation itself. The checks live in init(), so other callers in the package
     * must pass valid values.
     */
    MRGServiceParams(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        this.appId = appId;
        this.appSecret = appSecret;
        this.platform = platform;
    }

    /**
     * org.json's optString returns an empty string rather than null for a missing key. The empty
     * checks therefore reject both absent and blank ids and secrets.
     */
    MRGServiceParams(JSONObject source) throws JSONException {
        this.appId = source.optString(J_APP_ID);
        if (MRGSStringUtils.isEmpty(this.appId)) {
            throw new JSONException("App id cannot be null or empty.");
        }

        this.appSecret = source.optString(J_APP_SECRET);
        if (MRGSStringUtils.isEmpty(this.appSecret)) {
            throw new JSONException("App secret cannot be null or empty.");
        }

        // An unknown platform is rethrown as JSONException, so callers of from() handle a single
        // exception type.
        try {
            this.platform = MRGSPlatform.from(source.optString(J_PLATFORM));
        } catch (IllegalArgumentException e) {
            throw new JSONException("Invalid MRGS platform: " + source.optString(J_PLATFORM));
        }

        this.isDebuggable = source.optBoolean(J_DEBUGGABLE, false);
        this.isTestDevice = source.optBoolean(J_TEST_DEVICE, false);
        this.isCrashReportEnabled = source.optBoolean(J_CRASH_REPORT_ENABLED, false);

        // A missing icon key yields "" rather than null. After from(), these fields are never null
        // and always appear in toString().
        this.pushIcon = source.optString(J_PUSH_ICON);
        this.pushIconLarge = source.optString(J_PUSH_ICON_LARGE);

        this.deferredPushStart = source.optBoolean(J_DEFERRED_PUSH_START, false);
        // Falls back to true when absent, matching the field initializer.
        this.isClearNotificationTrayEnabled = source.optBoolean(J_CLEAR_NOTIFICATION_TRAY, true);

        // As with the icons, a missing key gives "" rather than null.
        this.substitutionBilling = source.optString(J_SUBSTITUTION_BILLING);

        this.automaticPaymentTracking = source.optBoolean(J_AUTOMATIC_PAYMENT_TRACKING, true);

        this.utmSource = source.optString(J_UTM_SOURCE);
        this.isUserAnonymizationEnabled = source.optBoolean(J_USER_ANONYMIZATION, false);

    }

    /**
     * Get billing substitution value.
     *
     * @return {@link #substitutionBilling}
     */
    @Nullable
    public String getSubstitutionBilling() {
        return substitutionBilling;
    }

    /**
     * Used to set the field {@link #substitutionBilling}
     *
     * @param substitutionBilling - value of the field
     */
    public void setSubstitutionBilling(@Nullable String substitutionBilling) {
        this.substitutionBilling = substitutionBilling;
    }

    /**
     * Init params for the {@link MRGService}. Default debug flag is {@code false}. To change it use {@link #setDebuggable(boolean)} method.
     * Default test device flag is {@code false}. To change it use {@link #setTestDevice(boolean)} method. Default crash report enabled flag is {@code false}.
     * To change it use {@link #setCrashReportEnabled(boolean)} method. Default notification icons are unset. To set it use {@link #setPushIcon(String)}
     * and {@link #setPushIconLarge(String)}. Default value for the {@link #isClearNotificationTrayEnabled} flag is {@code true}.
     *
     * @param appId     application identifier
     * @param appSecret application secret key
     * @param platform  MRGS platform
     * @return instance of {@link MRGServiceParams} with specified parameters
     */
    @NonNull
    public static MRGServiceParams init(@NonNull String appId, @NonNull String appSecret, @NonNull MRGSPlatform platform) {
        // Validation happens here, before construction. The constructor it calls does not repeat
        // these checks.
        Preconditions.checkStringNotEmpty(appId, "MRGS appId cannot be null or empty");
        Preconditions.checkStringNotEmpty(appSecret, "MRGS appSecret cannot be null or empty");
        Preconditions.checkNotNull(platform, "MRGS platform cannot be null");

        return new MRGServiceParams(appId, appSecret, platform);
    }

    /**
     * Creates a new instance of {@link MRGServiceParams} from json object
     *
     * @param source source json for creating an instance
     * @return configuration with all params placed into with respect to default values if any requested are missed in source
     * @throws JSONException one of requested field (appId, appSecret, platform) is missed or invalid
     */
    @NonNull
    public static MRGServiceParams from(JSONObject source) throws JSONException {
        // Throws JSONException if appId or appSecret is missing or empty, or if the platform
        // string is not accepted.
        return new MRGServiceParams(source);
    }

    /**
     * Get current app identifier.
     *
     * @return {@link #appId}
     */
    @NonNull
    public String getAppId() {
        return appId;
    }

    /**
     * Get current application secret key
     *
     * @return {@link #appSecret}
     */
    @NonNull
    public String getAppSecret() {
        return appSecret;
    }

    /**
     * Return current MRGS platform
     *
     * @return {@link #platform}
     */
    @NonNull
    public MRGSPlatform getPlatform() {
        return platform;
    }

    /**
     * Return debugging flag.
     *
     * @return {@link #isDebuggable}
     */
    public boolean isDebuggable() {
        return isDebuggable;
    }

    /**
     * Used to set internal {@link #isDebuggable} value into a new one.
     *
     * @param debuggable debug flag value
     */
    public void setDebuggable(boolean debuggable) {
        isDebuggable = debuggable;
    }

    /**
     * Return test device flag.
     *
     * @return {@link #isTestDevice}
     */
    public boolean isTestDevice() {
        return isTestDevice;
    }

    /**
     * Used to set internal {@link #isTestDevice} value into a new one.
     *
     * @param testDevice test device flag
     */
    public void setTestDevice(boolean testDevice) {
        isTestDevice = testDevice;
    }

    /**
     * Return crash report enabled flag.
     *
     * @return {@link #isCrashReportEnabled}
     */
    public boolean isCrashReportEnabled() {
        return isCrashReportEnabled;
    }

    /**
     * Set the crash report enabled flag.
     *
     * @param crashReportEnabled enabled flag for the features
     */
    public void setCrashReportEnabled(boolean crashReportEnabled) {
        this.isCrashReportEnabled = crashReportEnabled;
    }

    /**
     * Return the push notification small icon resource name.
     *
     * @return {@link #pushIcon}
     */
    @Nullable
    public String getPushIcon() {
        return pushIcon;
    }

    /**
     * Set a new resource name value to the {@link #pushIcon} field.
     *
     * @param pushIcon resource name of the push notification small icon
     */
    public void setPushIcon(@Nullable String pushIcon) {
        this.pushIcon = pushIcon;
    }

    /**
     * Return push notification large icon resource name.
     *
     * @return {@link #pushIconLarge}
     */
    @Nullable
    public String getPushIconLarge() {
        return pushIconLarge;
    }

    /**
     * Set a new value to the {@link #pushIconLarge} field.
     *
     * @param pushIconLarge resource name of the push notification large icon
     */
    public void setPushIconLarge(@Nullable String pushIconLarge) {
        this.pushIconLarge = pushIconLarge;
    }

    /**
     * Return the deferred push start flag.
     *
     * @return {@link #deferredPushStart}
     */
    public boolean isDeferredPushStart() {
        return deferredPushStart;
    }

    /**
     * Set new deferred push start flag.
     *
     * @param deferredPushStart enables deferred push start
     */
    public void setDeferredPushStart(boolean deferredPushStart) {
        this.deferredPushStart = deferredPushStart;
    }

    /**
     * Return the clear notification tray flag. Defines clearing of all notifications in notification tray when starting the application.
     *
     * @return {@link #isClearNotificationTrayEnabled}
     */
    public boolean isClearNotificationTrayEnabled() {
        return isClearNotificationTrayEnabled;
    }

    /**
     * Set a new value of the clear notification tray flag which defines clearing of all
     * notifications in notification tray when starting the application.
     *
     * @param clearNotificationTrayEnabled enabled/disable of clearing notification tray
     */
    public void setClearNotificationTrayEnabled(boolean clearNotificationTrayEnabled) {
        isClearNotificationTrayEnabled = clearNotificationTrayEnabled;
    }

    /**
     * Same as {@link #getSubstitutionBilling()}.
     *
     * @return {@link #substitutionBilling}
     */
    public String getBillingSubstitution() {
        // Alias of getSubstitutionBilling(). Both read the same field.
        return substitutionBilling;
    }

    /**
     * Set field value of {@link #substitutionBilling}.
     *
     * @param substitutionBilling billing substitution value
     */
    public void setBillingSubstitution(String substitutionBilling) {
        // Alias of setSubstitutionBilling(). Both write the same field.
        this.substitutionBilling = substitutionBilling;
    }

    /**
     * Get the UTM source value.
     *
     * @return {@link #utmSource }
     */
    @Nullable
    public String getUtmSource() {
        return utmSource;
    }

    /**
     * Set field value of {@link #utmSource}.
     *
     * @param utmSource UTM source value
     */
    public void setUtmSource(@Nullable String utmSource) {
        this.utmSource = utmSource;
    }

    /**
     * Set field value of {@link #isUserAnonymizationEnabled}.
     *
     * @param userAnonymizationEnabled true if user anonymization is enabled
     */
    public void setUserAnonymizationEnabled(boolean userAnonymizationEnabled) {
        this.isUserAnonymizationEnabled = userAnonymizationEnabled;
    }

    public boolean isUserAnonymizationEnabled() {
        return this.isUserAnonymizationEnabled;
    }

    /**
     * Enables or disables automatic payment tracking.
     *
     * @param enable new automatic payment tracking value
     */
    public void setAutomaticPaymentTracking(boolean enable) {
       this.automaticPaymentTracking = enable;
    }

    /**
     *
     * @return current automatic payment tracking value
     */
    public boolean isAutomaticPaymentTracking(){
        return this.automaticPaymentTracking;
    }

    @NonNull
    public MRGServiceParams copy() {
        // Returns a separate instance, so setters called on the copy leave this object unchanged.
        return new MRGServiceParams(this);
    }

    /**
     * Parse current configuration to JSON object
     *
     * @return JSON object equal to current configuration
     * @throws JSONException occurs when incompatible values was specified
     */
    public JSONObject toJson() throws JSONException {
        // putOpt skips null values. Unset optional strings are left out of the JSON, while the
        // boolean flags are always written.
        JSONObject json = new JSONObject();
        json.putOpt(J_APP_ID, appId);
        json.putOpt(J_APP_SECRET, appSecret);

        // The platform is stored as its platformName string rather than the object itself.
        json.putOpt(J_PLATFORM, platform.platformName);

        json.putOpt(J_DEBUGGABLE, isDebuggable);
        json.putOpt(J_TEST_DEVICE, isTestDevice);

        json.putOpt(J_CRASH_REPORT_ENABLED, isCrashReportEnabled);

        json.putOpt(J_PUSH_ICON, pushIcon);
        json.putOpt(J_PUSH_ICON_LARGE, pushIconLarge);
        json.putOpt(J_DEFERRED_PUSH_START, deferredPushStart);
        json.putOpt(J_CLEAR_NOTIFICATION_TRAY, isClearNotificationTrayEnabled);

        json.putOpt(J_SUBSTITUTION_BILLING, substitutionBilling);

        json.putOpt(J_AUTOMATIC_PAYMENT_TRACKING, automaticPaymentTracking);

        json.putOpt(J_UTM_SOURCE, utmSource);
        json.putOpt(J_USER_ANONYMIZATION, isUserAnonymizationEnabled);

        return json;
    }

    @SuppressWarnings("StringBufferReplaceableByString")
    @NonNull
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("MRGServiceParams{");

        buffer.append("appId='").append(appId).append('\'');
        // The secret goes through cutCredentials instead of being printed as is. appId is printed
        // in full.
        buffer.append(", appSecret='").append(MRGSStringUtils.cutCredentials(appSecret)).append('\'');
        buffer.append(", platform=").append(platform);
        buffer.append(", isDebuggable=").append(isDebuggable);
        buffer.append(", isTestDevice=").append(isTestDevice);
        buffer.append(", isCrashReportEnabled=").append(isCrashReportEnabled);

        // Optional strings are listed only when non-null, so an unset icon, UTM source or billing
        // substitution is omitted from the output.
        if (pushIcon != null) {
            buffer.append(", pushIcon='").append(pushIcon).append('\'');
        }

        if (pushIconLarge != null) {
            buffer.append(", pushIconLarge='").append(pushIconLarge).append('\'');
        }

        if (utmSource != null) {
            buffer.append(", utmSource='").append(utmSource).append('\'');
        }

        if (substitutionBilling != null) {
            buffer.append(", substitutionBilling='").append(substitutionBilling).append('\'');
        }

        buffer.append(", isClearNotificationTrayEnabled=").append(isClearNotificationTrayEnabled);

        buffer.append(", isUserAnonymizationEnabled=").append(isUserAnonymizationEnabled);

        buffer.append(", automaticPaymentTracking=").append(automaticPaymentTracking).append('\'');
        buffer.append('}');

        return buffer.toString();
    }
}
