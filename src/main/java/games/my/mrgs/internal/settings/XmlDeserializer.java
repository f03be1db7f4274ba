package games.my.mrgs.internal.settings;

import androidx.annotation.Nullable;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads one section of an XML config into T.
 */
public abstract class XmlDeserializer<T> {

    /**
     * Implementations get the parser positioned at the section they read.
     */
    public abstract T deserialize(XmlPullParser parser) throws IOException, XmlPullParserException;

    /**
     * Reads the text of the element the parser stands on and leaves the parser on its end tag.
     * An empty element gives null.
     */
    @Nullable
    protected String readString(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        String result = null;
        // When the next event is not text, the parser must already be on the end tag or require
        // throws, so nested elements are rejected.
        if (parser.next() == XmlPullParser.TEXT) {
            // Trimmed, so whitespace-only text gives an empty string, not null.
            result = parser.getText().trim();
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tag);
        return result;
    }

    /**
     * "true" in any case gives true, any other text false, and null the default.
     */
    protected boolean readBoolean(@Nullable String value, boolean defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        // An empty string or "yes" gives false, not the default.
        return Boolean.parseBoolean(value);
    }
}
