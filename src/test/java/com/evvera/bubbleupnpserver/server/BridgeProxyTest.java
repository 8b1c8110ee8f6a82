/*
 * Checks the local proxy the server creates for a LAN media server that is marked proxified in its
 * configuration. Setup starts TestMiniDlna and finds it with a client UPnP service. It then writes
 * a configuration.xml naming the device's UDN with proxified set to true, and only then starts the
 * server on that folder. The test compares browsing through the proxy with browsing the device
 * directly and checks that a search result's stream URL points at this server. Last, it sends a
 * hand-made SSDP byebye and expects the proxy to vanish from the client registry.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.file.Files;
import java.util.stream.Collectors;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.Device;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvera.upnp.TestMiniDlna;
import com.evvera.upnp.TestUpnp;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLContainer;
import com.evvera.upnp.utils.didl.DIDLItem;

/**
 * The local proxy of a LAN media server whose option proxified is on. Runs inside
 * ../shared/netns-run.sh.
 */
public class BridgeProxyTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static TestMiniDlna miniDlna;
    static UpnpService upnpService;
    static TestServer server;
    static Device miniDlnaDevice;

    @BeforeClass
    public static void start() throws Exception {
        miniDlna = new TestMiniDlna(tmp.newFolder());
        upnpService = TestUpnp.start();
        miniDlnaDevice = TestUpnp.waitForDevice(upnpService, TestMiniDlna.NAME);
        File data = tmp.newFolder();
        // Written before TestServer.start on the same folder, so the started server finds the
        // option in its configuration.xml.
        Files.write(new File(data, "configuration.xml").toPath(), ("<settings><devices class=\"java.util.ArrayList\"><device udn=\""
                + miniDlnaDevice.getIdentity().getUdn().getIdentifierString() + "\"><proxified>true</proxified></device></devices></settings>").getBytes("UTF-8"));
        server = TestServer.start(data);
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        upnpService.shutdown();
        miniDlna.stop();
    }

    static String titles(MediaServer.BrowseResult result) {
        // Joins container titles in result order with commas, so two containers A and B give
        // "A,B"; a difference in order also fails the comparison.
        return result.didl.getContainers().stream().map(DIDLContainer::getTitle).collect(Collectors.joining(","));
    }

    @Test
    public void proxyBrowsesLikeTheServerAndGoesWithIt() throws Exception {
        Device proxy = TestUpnp.waitForDevice(upnpService, TestMiniDlna.NAME + " proxy");
        MediaServer viaProxy = new MediaServer(upnpService.getControlPoint(), proxy);
        MediaServer direct = new MediaServer(upnpService.getControlPoint(), miniDlnaDevice);
        assertEquals(titles(direct.browse(null, null, "0", true, "*", 0, 100, "", 10000)),
                titles(viaProxy.browse(null, null, "0", true, "*", 0, 100, "", 10000)));

        MediaServer.BrowseResult found = null;
        // Retries up to 20 times, 500 ms apart, until the search returns at least one object; the
        // first pass always runs, so found is never null after the loop.
        for (int i = 0; i < 20 && (found == null || found.didl.getCount() == 0); i++, Thread.sleep(500))
            found = viaProxy.search(null, null, "0", "dc:title contains \"Sine\"", "*", 0, 10, "", 10000);
        DIDLItem item = found.didl.getItems().get(0);
        assertEquals("Sine Song", item.getTitle());
        // the stream comes through this server
        assertTrue(item.getFirstURI(), item.getFirstURI().matches("http://10\\.99\\.0\\.1:58050/stream/audio/[0-9a-f]{32}\\.mp3"));

        // the LAN server says goodbye (minidlna's own does not loop back to this machine), and its
        // proxy goes with it
        String usn = "uuid:" + miniDlnaDevice.getIdentity().getUdn().getIdentifierString() + "::urn:schemas-upnp-org:service:ContentDirectory:1";
        // The USN names the device's ContentDirectory service, and NTS ssdp:byebye marks that
        // service as leaving.
        byte[] byebye = ("NOTIFY * HTTP/1.1\r\nHOST: 239.255.255.250:1900\r\nNT: urn:schemas-upnp-org:service:ContentDirectory:1\r\n"
                + "NTS: ssdp:byebye\r\nUSN: " + usn + "\r\n\r\n").getBytes("UTF-8");
        try (MulticastSocket socket = new MulticastSocket()) {
            // Setting the interface to v0 picks the link that the multicast datagram leaves on.
            socket.setNetworkInterface(NetworkInterface.getByName("v0"));
            socket.send(new DatagramPacket(byebye, byebye.length, InetAddress.getByName("239.255.255.250"), 1900));
        }
        server.waitForLog("removed local proxy device: " + TestMiniDlna.NAME + " proxy", 20);
        // Polls at most 40 times 250 ms for the client registry to drop the proxy after the server
        // has logged its removal.
        for (int i = 0; i < 40 && upnpService.getRegistry().getDevice(proxy.getIdentity().getUdn(), true) != null; i++)
            Thread.sleep(250);
        assertEquals(null, upnpService.getRegistry().getDevice(proxy.getIdentity().getUdn(), true));
    }
}
