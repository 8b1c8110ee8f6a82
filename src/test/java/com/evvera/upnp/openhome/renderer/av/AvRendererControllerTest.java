/*
 * Drives a test renderer through AvRendererController, the OpenHomePlayer the OpenHome renderer
 * uses, and checks the actions the renderer receives and the events it reports back. One UPnP
 * stack hosts the renderer and a second one finds it over the network as a control point, so every
 * call crosses the real transport. Listener callbacks push strings into a queue that waitFor
 * drains in order, discarding what does not match.
 */
package com.evvera.upnp.openhome.renderer.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jupnp.UpnpService;
import org.jupnp.model.meta.Device;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.evvera.upnp.TestRenderer;
import com.evvera.upnp.TestUpnp;
import com.evvera.upnp.openhome.OpenHomePlayer;

/**
 * Drives a LAN renderer the way the OpenHome renderer does. Runs inside ../shared/netns-run.sh.
 */
public class AvRendererControllerTest {
    /**
     * Also used by OpenHomeRendererDeviceTest, which swaps this URI inside METADATA for its own.
     */
    static final String URI = "http://10.99.0.1:9/track1.mp3";
    static final String METADATA = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">"
            + "<item id=\"1\" parentID=\"0\" restricted=\"1\"><dc:title>Track 1</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
            + "<res protocolInfo=\"http-get:*:audio/mpeg:*\" duration=\"0:10:00.000\">" + URI + "</res></item></DIDL-Lite>";

    /**
     * Two separate stacks, so the device is discovered and controlled over the network rather than
     * locally.
     */
    static UpnpService deviceHost, controlPoint;
    static TestRenderer renderer;

    @BeforeClass
    public static void start() throws Exception {
        renderer = new TestRenderer("Controller Test Renderer");
        deviceHost = TestUpnp.start();
        deviceHost.getRegistry().addDevice(renderer.device);
        controlPoint = TestUpnp.start();
    }

    @AfterClass
    public static void stop() {
        controlPoint.shutdown();
        deviceHost.shutdown();
    }

    @Test
    public void playsPausesSeeksAndSetsVolumeAndMute() throws Exception {
        Device device = TestUpnp.waitForDevice(controlPoint, "Controller Test Renderer");
        OpenHomePlayer player = new AvRendererController(controlPoint.getControlPoint(), device, null);
        // Callbacks add to a thread-safe queue since they fire on the UPnP stack's threads, not on
        // the test thread.
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        player.addVolumeListener(new OpenHomePlayer.VolumeListener() {
            public void onVolumeChanged(long volume) {
                events.add("volume " + volume);
            }

            public void onMuteChanged(boolean value) {
                events.add("mute " + value);
            }
        });
        player.addPositionListener(new OpenHomePlayer.PositionListener() {
            public void onPlayingPositionChanged(long position) {
                // Only positions of 2 s or more are queued, which shows that playback has moved
                // past its start.
                if (position >= 2)
                    events.add("position");
            }

            public void onPlayingLengthChanged(long playingLength) {
            }
        });

        player.setTrack(URI, METADATA);
        player.play(true);
        // setTrack reaches the renderer as SetAVTransportURI, and play must be the last action it
        // has seen.
        assertTrue(renderer.actions.contains("SetAVTransportURI " + URI));
        assertEquals("Play", renderer.actions.get(renderer.actions.size() - 1));
        assertTrue(waitFor(events, "position"));

        player.setVolume(40);
        assertTrue(waitFor(events, "volume 40"));
        // jUPnP drops a LastChange event that comes within 200 ms of the one before
        Thread.sleep(250);
        player.setMuted(true);
        assertTrue(waitFor(events, "mute true"));

        player.seek(125);
        // 125 s is sent as the H:MM:SS target 0:02:05.
        assertTrue(renderer.actions.contains("Seek 0:02:05"));
        player.pause();
        assertTrue(renderer.actions.contains("Pause"));
        player.release();
    }

    /**
     * Waits up to 15 s overall, polling with the time left; unmatched events are consumed and lost
     * for later waits, and once the time is used up poll no longer blocks, so the result is false.
     */
    static boolean waitFor(BlockingQueue<String> events, String event) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        String next;
        while ((next = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (next.equals(event))
                return true;
        }
        return false;
    }
}
