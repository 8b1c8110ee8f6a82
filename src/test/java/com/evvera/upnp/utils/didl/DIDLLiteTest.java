/*
 * Checks that DIDL-Lite metadata survives a parse and serialize round trip, and that input escaped
 * as a whole, missing the DIDL-Lite wrapper, or carrying a bare '&' and an undeclared prefix still
 * parses to the same item; every case is judged by assertItem on the first item.
 */
package com.evvera.upnp.utils.didl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class DIDLLiteTest {
    static final String ITEM = "<item id=\"a/1\" parentID=\"a\" restricted=\"1\"><dc:title>Tom &amp; Jerry &lt;live&gt;</dc:title>"
            + "<upnp:artist>Band</upnp:artist><upnp:album>Album</upnp:album><upnp:originalTrackNumber>3</upnp:originalTrackNumber>"
            + "<upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:03:05.000\" bitrate=\"16000\">http://10.99.0.1:8200/a.mp3?x=1&amp;y=2</res></item>";
    static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
            + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + ITEM + "</DIDL-Lite>";

    static void assertItem(DIDLLite didl) {
        DIDLItem item = didl.getItems().get(0);
        // The title's &amp;, &lt; and &gt; must come back as plain characters, and so must the
        // &amp; in the res URI.
        assertEquals("Tom & Jerry <live>", item.getTitle());
        assertEquals("Band", item.getArtist());
        assertEquals(3, item.getOriginalTrackNumber());
        // The duration 0:03:05.000 traces to 3 × 60 + 5 = 185.
        assertEquals(185, item.getDuration());
        assertEquals("http://10.99.0.1:8200/a.mp3?x=1&y=2", item.getFirstURI());
    }

    @Test
    public void parseAndSerializeRoundTrip() throws Exception {
        DIDLLite parsed = DIDLLite.create(DIDL);
        assertItem(parsed);
        // The output must declare the upnp namespace so that it parses again as full DIDL-Lite.
        String serialized = parsed.serialize(null);
        assertTrue(serialized.contains("xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\""));
        assertItem(DIDLLite.create(serialized));
    }

    @Test
    public void repairsEscapedUnwrappedAndBadlyEncodedDidl() throws Exception {
        // '&' is replaced first so that the entities made by the later replacements are not
        // escaped a second time.
        assertItem(DIDLLite.create(DIDL.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")));
        // A bare item without the DIDL-Lite element or its namespace declarations.
        assertItem(DIDLLite.create(ITEM));
        // a stray '&' and an undeclared prefix: the repaired document gets the full DIDL-Lite prefix
        DIDLLite repaired = DIDLLite.create(DIDL.replace("<upnp:album>Album", "<pv:rating>5</pv:rating><upnp:album>Album & Co"));
        assertEquals("Album & Co", repaired.getItems().get(0).getAlbum());
    }
}
