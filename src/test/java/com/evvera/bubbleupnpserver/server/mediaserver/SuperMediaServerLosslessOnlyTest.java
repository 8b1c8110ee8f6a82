/*
 * Runs the bitrate cap with its lossless-only setting switched on. The test registers one test
 * library with the five DIDL items of SuperMediaServerTest, starts the program through that
 * class's start with losslessOnly set to true, and browses the library through the Super Media
 * Server. In this mode, only the item with no bitrate and the FLAC get ?bitrate=192. The MP3 at
 * 256 and the AAC at 320 keep their plain URLs, while the non-lossless test caps both of them.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import static com.evvera.bubbleupnpserver.server.mediaserver.SuperMediaServerTest.browse;
import static com.evvera.bubbleupnpserver.server.mediaserver.SuperMediaServerTest.resources;
import static com.evvera.bubbleupnpserver.server.mediaserver.SuperMediaServerTest.rootId;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.UpnpService;

import com.evvera.bubbleupnpserver.server.TestServer;
import com.evvera.upnp.TestContentDirectory;
import com.evvera.upnp.TestUpnp;
import com.evvera.upnp.utils.didl.Resource;

/**
 * The bitrate cap of the Super Media Server for lossless resources only. Runs inside
 * ../shared/netns-run.sh.
 */
public class SuperMediaServerLosslessOnlyTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void capsLosslessAndUnknownBitratesOnly() throws Exception {
        UpnpService upnpService = TestUpnp.start();
        TestContentDirectory library = new TestContentDirectory("Test Library", SuperMediaServerTest.DIDL, 5);
        upnpService.getRegistry().addDevice(library.device);
        // The hidden directory is never added to the registry; only its UDN goes into the
        // configuration, as not exported.
        TestServer server = SuperMediaServerTest.start(tmp.getRoot(), true, new TestContentDirectory("Hidden Library", "", 0));
        try {
            // This sets the shared superServer field that browse and rootId use, and it waits up
            // to 20 s for the root to list one server.
            SuperMediaServerTest.findSuperServer(upnpService, 1);
            Map<String, Resource> tracks = resources(browse(rootId("Test Library")).didl);
            // An unknown bitrate is still capped in this mode.
            assertTrue(tracks.get("no bitrate").getURI().endsWith(".mp3?bitrate=192"));
            assertTrue(tracks.get("mp3 256").getURI().endsWith(".mp3"));
            assertTrue(tracks.get("aac 320").getURI().endsWith(".m4a"));
            assertTrue(tracks.get("flac 800").getURI().endsWith(".flac?bitrate=192"));
        } finally {
            server.stop();
            upnpService.shutdown();
        }
    }
}
