/*
 * Converts between a list of DIDL items and a playlist XML document in its own namespace, where
 * each Track element wraps a single-item DIDL-Lite fragment. serialize writes the items in list
 * order. The String constructor scans the input for item elements at any depth and parses each
 * one, resetting a single shared ParseState before every item.
 */
package com.evvera.upnp.utils.didl;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import org.seamless.xml.XmlPullParserUtils;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class LinnPlaylist
{
    private static final Logger log = Logger.getLogger(LinnPlaylist.class.getName());

    /**
     * The list passed to the constructor is kept by reference, so later changes to it show up in
     * getItems and serialize.
     */
    List<DIDLItem> _items = new ArrayList<DIDLItem>();

    public List<DIDLItem> getItems() {
        return _items;
    }

    public LinnPlaylist() {

    }

    public LinnPlaylist(List<DIDLItem> items) {
        _items = items;
    }

    protected String _version = "3";

    private static String NS_LINN = "urn:linn-co-uk/playlist";

    /**
     * Builds the document in an in-memory buffer with two-space indentation, stamping the root
     * with _version.
     */
    public String serialize() throws IOException, XmlPullParserException {
        XmlSerializer serializer = XmlPullParserUtils.createSerializer();
        StringWriter sw = new StringWriter(8192);
        serializer.setOutput(sw);
        XmlPullParserUtils.setSerializerIndentation(serializer, 2);

        serializer.startDocument("UTF-8", null);
        serializer.setPrefix("linn", NS_LINN);
        serializer.startTag(NS_LINN, "Playlist");
        serializer.attribute(NS_LINN, "version", _version);
        for (DIDLItem item : _items)
            serializeItem(serializer, item);
        serializer.endTag(NS_LINN, "Playlist");
        serializer.endDocument();

        return sw.toString();
    }

    private void serializeItem(XmlSerializer serializer, DIDLItem item) throws IOException {

        serializer.startTag(NS_LINN, "Track");
        // A fresh DIDLLite holding only this item is built per track, so each Track gets its own
        // fragment.
        DIDLLite didlLite = new DIDLLite();
        didlLite.addObject(item);
        didlLite.serialize(serializer, null);
        serializer.endTag(NS_LINN, "Track");
    }


    public LinnPlaylist(String xml) throws IOException, XmlPullParserException
    {
        XmlPullParser parser = XmlPullParserUtils.createParser(xml);
        DIDLObject.ParseState parseState = new DIDLObject.ParseState();

        int eventType;
        do {
            eventType = parser.next();
            if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                // Reset is needed because ParseState lists only grow, and without it one item's
                // artists would also be folded into the next.
                parseState.reset();
                DIDLItem item = new DIDLItem(parser, parseState);
                _items.add(item);
            }
        } while (eventType != XmlPullParser.END_DOCUMENT);

    }
}
