package games.my.mrgs.internal.settings;

import android.content.Context;
import android.util.Xml;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.MRGServiceParams;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The SDK's settings: the options, the module params passed in code, and the module sections of
 * assets/MRGService.xml.
 */
public final class MRGSSettings {
    private static final String CONFIG_FILE = "MRGService.xml";
    private static final String OPTIONS_SECTION = "Options";
    private static final String PREFERENCES_NAME = "MRGSSettings";
    private static final String PREFERENCES_OPTIONS = "options";

    /**
     * One shared instance. Every method locks on it.
     */
    private static final MRGSSettings DEFAULT = new MRGSSettings();

    private MRGServiceParams options;
    private final Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> extSdkOptions = new HashMap<>();
    private final Map<String, JSONObject> xmlParams = new HashMap<>();

    @NonNull
    public static MRGSSettings getDefault() {
        return DEFAULT;
    }

    /**
     * Reads assets/MRGService.xml: its Options section becomes the options, each other section is
     * kept as JSON under its tag name (each child element a string value).
     *
     * @return false when the file is missing, cannot be parsed or has no Options section
     */
    public synchronized boolean readXmlConfig(@NonNull Context context, @NonNull String appId, @NonNull String appSecret) {
        try (InputStream stream = context.getAssets().open(CONFIG_FILE)) {
            final XmlPullParser parser = Xml.newPullParser();
            parser.setInput(stream, null);
            // Moves onto the root element; the sections are its direct children.
            parser.nextTag();

            MRGServiceParams xmlOptions = null;
            final Map<String, JSONObject> sections = new HashMap<>();
            // Ends at the root's end tag. Whitespace between sections is skipped; other text makes
            // nextTag throw.
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                final String section = parser.getName();
                if (OPTIONS_SECTION.equals(section)) {
                    xmlOptions = OptionsXmlDeserializer.newInstance(appId, appSecret).deserialize(parser);
                } else {
                    // When a section tag repeats, the last one wins.
                    sections.put(section, new SectionXmlDeserializer().deserialize(parser));
                }
            }

            // Without an Options section nothing changes: the earlier options and sections stay.
            if (xmlOptions == null) {
                MRGSLog.error(CONFIG_FILE + " has no \"" + OPTIONS_SECTION + "\" section");
                return false;
            }
            // State is replaced only after the whole file has parsed, so a failed read leaves it
            // as it was.
            options = xmlOptions;
            xmlParams.clear();
            xmlParams.putAll(sections);
            return true;
        } catch (IOException | XmlPullParserException e) {
            MRGSLog.error("Couldn't read " + CONFIG_FILE + ": " + e);
            return false;
        }
    }

    @Nullable
    public synchronized MRGServiceParams getOptions() {
        return options;
    }

    public synchronized void setOptions(@NonNull MRGServiceParams options) {
        this.options = options;
    }

    /**
     * Keeps a copy of each params object under its class; null means none.
     */
    public synchronized void setExtSdkOptions(@Nullable List<MRGSModuleParams> modules) {
        // Cleared first, so the list replaces the earlier params. null leaves no params.
        extSdkOptions.clear();
        if (modules == null) {
            return;
        }
        for (MRGSModuleParams params : modules) {
            // Keyed by runtime class, so of two params of the same class, the last one wins.
            extSdkOptions.put(params.getClass(), params.copy());
        }
    }

    @NonNull
    public synchronized Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> getExtSdkOptions() {
        // A new map, so callers can't change the stored one; the params objects themselves are
        // shared.
        return new HashMap<>(extSdkOptions);
    }

    @NonNull
    public synchronized Map<String, JSONObject> getXmlParams() {
        return new HashMap<>(xmlParams);
    }

    /**
     * Stores the options as JSON in the "MRGSSettings" shared preferences.
     */
    public synchronized void saveSettings(@NonNull Context context) {
        // Until options are set, nothing is saved and earlier saved options are kept.
        if (options == null) {
            return;
        }
        try {
            context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREFERENCES_OPTIONS, options.toJson().toString())
                    .apply();
        } catch (JSONException e) {
            MRGSLog.error("Couldn't save settings: " + e);
        }
    }

    /**
     * Reads a module section: each child element becomes a string value under its tag name.
     */
    private static final class SectionXmlDeserializer extends XmlDeserializer<JSONObject> {
        @Override
        public JSONObject deserialize(XmlPullParser parser) throws IOException, XmlPullParserException {
            final String section = parser.getName();
            // When a child name repeats, the last value wins.
            final Map<String, String> values = new HashMap<>();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                final String name = parser.getName();
                values.put(name, readString(parser, name));
            }
            // Fails the read with XmlPullParserException unless the loop stopped on this section's
            // own end tag.
            parser.require(XmlPullParser.END_TAG, null, section);
            // Every value is a string, e.g. a section with <key>abc</key> gives {"key":"abc"}.
            return new JSONObject(values);
        }
    }
}
