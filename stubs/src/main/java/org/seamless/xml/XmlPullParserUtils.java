/*
 * Builds namespace-aware kXML parsers over a string, and plain kXML serializers. It also offers
 * helpers that skip an element by counting nested start and end tags, and that drop characters XML
 * 1.0 forbids while keeping valid surrogate pairs. Other helpers write a text element only when
 * its value is non-empty or differs from a forbidden number.
 */
package org.seamless.xml;

import java.io.IOException;
import java.io.StringReader;

import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for the seamless library's pull-parser helpers (not served by any registry), on kXML 2.
 * Only the members this project calls.
 */
public class XmlPullParserUtils {
    private static final String FEATURE_INDENT = "http://xmlpull.org/v1/doc/features.html#indent-output";

    public static XmlPullParser createParser(String xml) throws XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(xml));
        return parser;
    }

    public static XmlSerializer createSerializer() throws XmlPullParserException {
        return new KXmlSerializer();
    }

    /**
     * kXML indents by a fixed step: any positive value turns indentation on.
     */
    public static void setSerializerIndentation(XmlSerializer serializer, int indent) {
        serializer.setFeature(FEATURE_INDENT, indent > 0);
    }

    /**
     * From the start tag the parser is on, moves to its matching end tag.
     */
    public static void skipTag(XmlPullParser parser, String tag) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, tag);
        int depth = 1;
        while (depth > 0) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.END_DOCUMENT:
                    throw new XmlPullParserException("end of document inside <" + tag + ">", parser, null);
            }
        }
    }

    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }

    /**
     * Drops the characters XML 1.0 does not allow in a document; null stays null.
     */
    public static String sanitizeString(String s) {
        if (s == null) return null;
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF) || (c >= 0xE000 && c <= 0xFFFD)) {
                sb.append(c);
            } else if (Character.isHighSurrogate(c) && i + 1 < s.length() && Character.isLowSurrogate(s.charAt(i + 1))) {
                sb.append(c).append(s.charAt(++i));
            }
        }
        return sb.toString();
    }

    public static void serializeIfNotNullOrEmpty(XmlSerializer serializer, String ns, String tag, String value) throws IOException {
        if (isNullOrEmpty(value)) return;
        serializer.startTag(ns, tag);
        serializer.text(value);
        serializer.endTag(ns, tag);
    }

    public static void serializeIfNotEqual(XmlSerializer serializer, String ns, String tag, int value, int forbiddenValue) throws IOException {
        if (value == forbiddenValue) return;
        serializer.startTag(ns, tag);
        serializer.text(String.valueOf(value));
        serializer.endTag(ns, tag);
    }
}
