/*
 * Starts a minidlna instance over a temporary folder and a UPnP stack, finds the server by its
 * friendly name, and checks that MediaServer's browse and search results come back as DIDL
 * containers and items. The folder, server and stack live for the whole class and are stopped in
 * the reverse order of their start.
 */
package com.evvera.upnp.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.Device;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvera.upnp.TestMiniDlna;
import com.evvera.upnp.TestUpnp;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;

/**
 * Browses and searches Debian's minidlna. Runs inside ../shared/netns-run.sh.
 */
public class MediaServerTest {
    /**
     * As a class rule the folder exists before start runs and is deleted only after stop, so
     * minidlna can use it throughout.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static TestMiniDlna miniDlna;
    static UpnpService upnpService;

    @BeforeClass
    public static void start() throws Exception {
        miniDlna = new TestMiniDlna(tmp.getRoot());
        upnpService = TestUpnp.start();
    }

    @AfterClass
    public static void stop() throws Exception {
        upnpService.shutdown();
        miniDlna.stop();
    }

    @Test
    public void browsesAndSearchesIntoDidlObjects() throws Exception {
        Device device = TestUpnp.waitForDevice(upnpService, TestMiniDlna.NAME);
        MediaServer server = new MediaServer(upnpService.getControlPoint(), device);

        // Browses object "0", the root, asking for at most 100 entries from index 0; the root must
        // list a "Music" container.
        MediaServer.BrowseResult root = server.browse("test-agent", "10.99.0.2", "0", true, "*", 0, 100, "", 10000);
        assertTrue(root.didl.getContainers().stream().map(DIDLContainer::getTitle).anyMatch("Music"::equals));

        MediaServer.BrowseResult found = null;
        // The search is repeated up to 20 times, 500 ms apart, until it returns at least one
        // entry; if every try comes back empty, get(0) below fails the test.
        for (int i = 0; i < 20 && (found == null || found.didl.getCount() == 0); i++, Thread.sleep(500))
            found = server.search(null, null, "0", "dc:title contains \"Sine\"", "*", 0, 10, "", 10000);
        DIDLItem item = found.didl.getItems().get(0);
        assertEquals("Sine Song", item.getTitle());
        assertEquals("Test Artist", item.getArtist());
        // Items carry the UDN of the server they were read from.
        assertEquals(device.getIdentity().getUdn().getIdentifierString(), item.getOwnerUdn());
        assertTrue(item.getFirstURI().startsWith("http://") && item.getFirstURI().endsWith(".mp3"));
    }
}
