/*
 * Turns the Options element of the MRGService.xml config into an MRGServiceParams object.
 * deserialize collects every child element into a map from name to string. parseParams then
 * removes each recognised key from that map and applies it to params built from the stored app id,
 * the secret and the parsed platform. Keys left over are reported as integration problems and
 * logged as a warning rather than failing the parse. A missing or unmatched platform aborts with
 * an exception.
 */
package games.my.mrgs.internal.settings;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class OptionsXmlDeserializer extends XmlDeserializer<MRGServiceParams> {
    private static final String CONFIG_TAG_OPTIONS = "Options";

    private static final String J_PLATFORM = "platform";
    private static final String J_DEBUG = "debug";
    private static final String J_TEST_DEVICE = "testDevice";
    private static final String J_CRASH_REPORTS = "crashReports";
    private static final String J_PUSH_ICON = "pushIcon";
    private static final String J_PUSH_LARGE_ICON = "pushLargeIcon";
    private static final String J_DEFERRED_PUSH_START = "deferredPushStart";
    private static final String J_CLEAR_NOTIFICATION_TRAY_ENABLED = "clearNotificationTray";
    private static final String J_BILLING_SUBSTITUTION = "billingSubstitution";
    private static final String J_USER_ANONYMIZATION = "userAnonymization";
    private static final String J_UTM_SOURCE = "utmSource";
    private static final String J_AUTOMATIC_PAYMENT_TRACKING = "automaticPaymentTracking";

    /**
     * Supplied at construction and passed unchanged into MRGServiceParams.init together with the
     * parsed platform.
     */
    @NonNull
    private final String appId;
    @NonNull
    private final String appSecret;

    OptionsXmlDeserializer(@NonNull String appId, @NonNull String appSecret) {
        this.appId = appId;
        this.appSecret = appSecret;
    }

    public static OptionsXmlDeserializer newInstance(@NonNull String appId, @NonNull String appSecret) {
        return new OptionsXmlDeserializer(appId, appSecret);
    }

    @Override
    public MRGServiceParams deserialize(XmlPullParser parser) throws IOException, XmlPullParserException {
        final Map<String, String> rawParams = new HashMap<>();
        // Throws XmlPullParserException unless the parser sits on the Options start tag, so
        // callers must position it there first.
        parser.require(XmlPullParser.START_TAG, null, CONFIG_TAG_OPTIONS);
        // Advances one event at a time and stops at the first END_TAG event reached here, at any
        // event named Options, or at the end of the document.
        while (parser.next() != XmlPullParser.END_TAG
                && !CONFIG_TAG_OPTIONS.equals(parser.getName())
                && parser.getEventType() != XmlPullParser.END_DOCUMENT) {

            // Text, whitespace and other non-start events between children are skipped.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            final String name = parser.getName();
            final String optionsValue = readString(parser, name);
            // A repeated element name overwrites the earlier value, so only the last occurrence is
            // kept.
            rawParams.put(name, optionsValue);
        }

        // If the loop stopped anywhere other than the closing Options tag, for example at the end
        // of a truncated document, this throws.
        parser.require(XmlPullParser.END_TAG, null, CONFIG_TAG_OPTIONS);
        final MRGServiceParams params = parseParams(rawParams);
        // parseParams has removed every recognised key by now, so a leftover such as a misspelt
        // debg element lands here and only produces a warning, and params is still returned. If
        // the platform fails, the exception thrown earlier means unknown keys are never reported.
        if (!rawParams.isEmpty()) {
            final String unknownParamsMessage = "unknown \"Options\" params: " + rawParams.toString();
            MRGSIntegrationCheck.getInstance().addProblems("MRGService.xml", unknownParamsMessage);
            MRGSLog.warning("MRGService.xml" + " " + unknownParamsMessage);
        }

        return params;
    }

    @Nullable
    private MRGServiceParams parseParams(@NonNull Map<String, String> rawParams) {
        // Each option is taken with remove rather than get, so the map ends up holding only
        // unrecognised names.
        final String platformName = rawParams.remove(J_PLATFORM);
        final MRGSPlatform mrgsPlatform = readPlatform(platformName);
        if (mrgsPlatform == null) {
            throw new IllegalArgumentException("Couldn't read \"platform\": " + platformName + " from \"Options\" section of " + "MRGService.xml" + " config");
        }

        final MRGServiceParams params = MRGServiceParams.init(appId, appSecret, mrgsPlatform);
        // Boolean options call readBoolean with false as the second argument, except
        // clearNotificationTray and automaticPaymentTracking below, which pass true.
        params.setDebuggable(readBoolean(rawParams.remove(J_DEBUG), false));
        params.setTestDevice(readBoolean(rawParams.remove(J_TEST_DEVICE), false));
        params.setCrashReportEnabled(readBoolean(rawParams.remove(J_CRASH_REPORTS), false));
        // String options are stored as found, so an absent key sets null.
        params.setPushIcon(rawParams.remove(J_PUSH_ICON));
        params.setPushIconLarge(rawParams.remove(J_PUSH_LARGE_ICON));
        params.setDeferredPushStart(readBoolean(rawParams.remove(J_DEFERRED_PUSH_START), false));
        params.setClearNotificationTrayEnabled(readBoolean(rawParams.remove(J_CLEAR_NOTIFICATION_TRAY_ENABLED), true));
        params.setBillingSubstitution(rawParams.remove(J_BILLING_SUBSTITUTION));
        params.setUserAnonymizationEnabled(readBoolean(rawParams.remove(J_USER_ANONYMIZATION), false));
        params.setUtmSource(rawParams.remove(J_UTM_SOURCE));
        params.setAutomaticPaymentTracking(readBoolean(rawParams.remove(J_AUTOMATIC_PAYMENT_TRACKING), true));

        return params;
    }

    @Nullable
    private MRGSPlatform readPlatform(@Nullable String platformStr) {
        // Null and empty strings give null, which parseParams turns into an
        // IllegalArgumentException.
        if (!MRGSStringUtils.isNotEmpty(platformStr)){
            return null;
        }

        for (MRGSPlatform platform : MRGSPlatform.values()) {
            // Matching ignores letter case, and the first enum constant whose platformName matches
            // wins.
            if (platform.platformName.equalsIgnoreCase(platformStr)) {
                return platform;
            }
        }
        return null;
    }
}
