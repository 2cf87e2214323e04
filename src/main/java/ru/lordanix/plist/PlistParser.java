package ru.lordanix.plist;

import android.util.Log;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;

/**
 * Parses an XML property list. The DOCTYPE is skipped, never fetched, and the stream is left open
 * (it may be a zip entry with more entries after it).
 */
public class PlistParser {
    private static final String TAG = PlistParser.class.getSimpleName();

    /**
     * @return the root value, or null if the document is not a readable plist
     */
    public PlistValue parse(InputStream is) {
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_DOCDECL, false);
            parser.setInput(is, null);
            parser.nextTag();
            parser.require(XmlPullParser.START_TAG, null, "plist");
            parser.nextTag();
            return readValue(parser);
        } catch (XmlPullParserException | IOException e) {
            Log.e(TAG, "Failed to parse plist", e);
            return null;
        }
    }

    // On entry the parser is at the value's start tag, on exit at its end tag.
    private PlistValue readValue(XmlPullParser parser) throws XmlPullParserException, IOException {
        String tag = parser.getName();
        if ("dict".equals(tag)) {
            PlistDictionaryValue dict = new PlistDictionaryValue();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, "key");
                String key = parser.nextText();
                parser.nextTag();
                dict.put(key, readValue(parser));
            }
            return dict;
        }
        if ("array".equals(tag)) {
            PlistArrayValue array = new PlistArrayValue();
            while (parser.nextTag() == XmlPullParser.START_TAG) {
                array.add(readValue(parser));
            }
            return array;
        }
        if ("true".equals(tag) || "false".equals(tag)) {
            parser.nextTag();
            return new PlistBooleanValue("true".equals(tag));
        }
        return new PlistStringValue(parser.nextText());
    }
}
