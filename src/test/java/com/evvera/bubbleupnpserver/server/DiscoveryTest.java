package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;

import org.jupnp.UpnpService;
import org.jupnp.model.types.UDADeviceType;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvera.upnp.TestMiniDlna;
import com.evvera.upnp.TestRenderer;
import com.evvera.upnp.TestUpnp;

/**
 * The program finds the LAN's media server and renderer, announces its own devices, and drops a
 * device that stops answering. Runs inside ../shared/netns-run.sh; the maintenance pass comes 300 s
 * after the start, the smallest interval the options allow.
 */
public class DiscoveryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void findsLanDevicesAnnouncesItsOwnAndDropsAnUnresponsiveOne() throws Exception {
        TestMiniDlna miniDlna = new TestMiniDlna(tmp.newFolder("minidlna"));
        TestRenderer renderer = new TestRenderer("Discovery Test Renderer");
        UpnpService lan = TestUpnp.start();
        lan.getRegistry().addDevice(renderer.device);
        TestServer server = TestServer.start(tmp.newFolder("data"));
        try {
            server.waitForLog("added Renderer device: Discovery Test Renderer", 30);
            server.waitForLog(TestMiniDlna.NAME + ": added interceptor", 30);

            TestUpnp.waitForDevice(lan, d -> d.getType().equals(new UDADeviceType("MediaServer", 1)) && d.getDetails().getFriendlyName().startsWith("BubbleUPnP Server"));
            TestUpnp.waitForDevice(lan, d -> d.getType().equals(new UDADeviceType("Basic", 1)));

            assertEquals(0, new ProcessBuilder("kill", "-STOP", String.valueOf(miniDlna.pid())).start().waitFor());
            server.waitForLog("maintenance: removed unresponding device: " + TestMiniDlna.NAME, 400);
        } finally {
            new ProcessBuilder("kill", "-CONT", String.valueOf(miniDlna.pid())).start().waitFor();
            server.stop();
            lan.shutdown();
            miniDlna.stop();
        }
    }
}
