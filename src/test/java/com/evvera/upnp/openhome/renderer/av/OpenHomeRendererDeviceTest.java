/*
 * Runs three UPnP stacks: one hosts a test renderer, a bridge wraps that renderer in an
 * OpenHomeRendererDevice, and a control point drives the OpenHome services over the network.
 * Helpers find the OpenHome device from the control point and call its actions, either ignoring
 * the result or returning the first output. The test inserts two tracks, plays through the first
 * into the second, forwards volume and mute, then saves the playlist, clears it, and loads it into
 * a freshly created device. waitUntil polls a condition for up to 30 s, because most effects
 * arrive asynchronously through the renderer and GENA events.
 */
package com.evvera.upnp.openhome.renderer.av;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.jupnp.UpnpService;
import org.jupnp.controlpoint.SubscriptionCallback;
import org.jupnp.model.gena.CancelReason;
import org.jupnp.model.gena.GENASubscription;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.model.state.StateVariableValue;
import org.jupnp.model.types.ServiceType;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.evvera.upnp.TestRenderer;
import com.evvera.upnp.TestUpnp;
import com.evvera.upnp.core.TimeInfo;
import com.evvera.upnp.linn.service.LinnTimeService;
import com.evvera.upnp.utils.action.BaseActionCallback;
import com.evvera.upnp.utils.action.FirstOutputCallback;
import com.evvera.upnp.utils.action.ReflectiveResultCallback;

/**
 * The OpenHome renderer over a LAN renderer, created the way the program creates it, and driven by
 * a control point. Runs inside ../shared/netns-run.sh.
 */
public class OpenHomeRendererDeviceTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static UpnpService rendererHost, bridge, controlPoint;
    static TestRenderer renderer;

    @BeforeClass
    public static void start() throws Exception {
        renderer = new TestRenderer("OpenHome Test Renderer");
        // A 3 s track lets the first track end quickly so the move to the second can be observed.
        renderer.trackSeconds = 3;
        rendererHost = TestUpnp.start();
        rendererHost.getRegistry().addDevice(renderer.device);
        bridge = TestUpnp.start();
        controlPoint = TestUpnp.start();
    }

    @AfterClass
    public static void stop() {
        controlPoint.shutdown();
        bridge.shutdown();
        rendererHost.shutdown();
    }

    /**
     * Reuses the other test's metadata with the track URI swapped in.
     */
    static String didl(String uri) {
        return AvRendererControllerTest.METADATA.replace(AvRendererControllerTest.URI, uri);
    }

    static OpenHomeRendererDevice create() throws Exception {
        Device device = TestUpnp.waitForDevice(bridge, "OpenHome Test Renderer");
        // Each call finds the renderer through the bridge and builds a new OpenHome device over
        // it; the device is not registered here.
        return OpenHomeRendererDevice.create(bridge.getControlPoint(), device, null, "Room", "Name", "0.8.2");
    }

    static Service service(String type) throws InterruptedException {
        // The OpenHome device is found under the renderer's name plus " (OpenHome)"; once it is in
        // the registry, the wait returns at once.
        Device device = TestUpnp.waitForDevice(controlPoint, "OpenHome Test Renderer (OpenHome)");
        return device.findService(new ServiceType("av-openhome-org", type));
    }

    /**
     * Arguments alternate name, value; an odd count throws when the last name has no value.
     */
    static void call(String serviceType, String action, Object... arguments) throws Exception {
        BaseActionCallback callback = new BaseActionCallback(controlPoint.getControlPoint(), service(serviceType), action);
        for (int i = 0; i < arguments.length; i += 2)
            callback.setInput((String) arguments[i], arguments[i + 1]);
        callback.executeAndWait();
    }

    /**
     * Returns the action's first output, cast unchecked to the type the caller expects.
     */
    static <T> T output(String serviceType, String action, Object... arguments) throws Exception {
        FirstOutputCallback<T> callback = new FirstOutputCallback<T>(controlPoint.getControlPoint(), service(serviceType), action);
        for (int i = 0; i < arguments.length; i += 2)
            callback.setInput((String) arguments[i], arguments[i + 1]);
        return callback.executeAndGet();
    }

    /**
     * Receives the two outputs of the Playlist IdArray action; fieldNames lists the fields by name
     * for ReflectiveResultCallback.
     */
    public static class IdArray {
        public final static String[] fieldNames = { "token", "array" };
        public long token;
        public byte[] array;
    }

    /**
     * Up to 60 tries 500 ms apart, about 30 s; the condition is evaluated once more for the
     * assertion, so it must be safe to call repeatedly.
     */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 60 && !condition.call(); i++)
            Thread.sleep(500);
        assertTrue(condition.call());
    }

    @Test
    public void playsInsertedTracksInOrderAndKeepsThePlaylist() throws Exception {
        OpenHomeRendererDevice openHome = create();
        // The OpenHome device must be in the bridge's registry before the control point can find
        // it.
        bridge.getRegistry().addDevice(openHome.getDevice());
        BlockingQueue<Integer> idArrayEvents = subscribeToIdArray();

        // AfterId 0 inserts at the start; the second insert goes after the returned id, giving the
        // order 1.mp3, 2.mp3.
        long first = output("Playlist", "Insert", "AfterId", "0", "Uri", "http://10.99.0.1:9/1.mp3", "Metadata", didl("http://10.99.0.1:9/1.mp3"));
        output("Playlist", "Insert", "AfterId", String.valueOf(first), "Uri", "http://10.99.0.1:9/2.mp3", "Metadata", didl("http://10.99.0.1:9/2.mp3"));
        // a subscriber hears of the inserted tracks
        waitUntil(() -> idArrayEvents.contains(8));
        call("Playlist", "Play");
        waitUntil(() -> renderer.actions.contains("SetAVTransportURI http://10.99.0.1:9/1.mp3") && renderer.actions.contains("Play"));
        LinnTimeService time = new LinnTimeService(controlPoint.getControlPoint(), service("Time"), null);
        // A Time reading of at least 1 s shows the first track is actually playing.
        waitUntil(() -> time.getTime().seconds >= 1);
        // the first track ends after 3 s and the second one follows
        waitUntil(() -> renderer.actions.contains("SetAVTransportURI http://10.99.0.1:9/2.mp3"));
        waitUntil(() -> "Playing".equals(output("Playlist", "TransportState")));

        call("Volume", "SetVolume", "Value", "30");
        call("Volume", "SetMute", "Value", "true");
        // Volume actions on the OpenHome device must be forwarded to the renderer.
        assertTrue(renderer.actions.contains("SetVolume 30"));
        assertTrue(renderer.actions.contains("SetMute true"));

        File playlist = new File(tmp.getRoot(), "renderer.dpl");
        // Saved before DeleteAll so the later load can bring back both tracks.
        assertTrue(openHome.savePlaylist(playlist.getPath()));
        call("Playlist", "DeleteAll");
        // an empty base64 value arrives as null
        assertEquals(null, idArray().array);

        // The old device leaves the registry and is disposed before a new one is created over the
        // same renderer.
        bridge.getRegistry().removeDevice(openHome.getDevice());
        openHome.dispose();
        OpenHomeRendererDevice again = create();
        // The playlist is loaded before the new device is registered; its IdArray must then hold
        // both ids, 2 × 4 = 8 bytes.
        assertTrue(again.loadPlaylist(playlist.getPath(), bridge.getRegistry()));
        bridge.getRegistry().addDevice(again.getDevice());
        waitUntil(() -> idArray().array.length == 8);
    }

    /**
     * The IdArray lengths that Playlist's events carry, once the service has confirmed the
     * subscription. Later changes are sent after that; the initial event is not awaited, as jUPnP's
     * control point drops it when it overtakes the confirmation.
     */
    static BlockingQueue<Integer> subscribeToIdArray() throws Exception {
        // Lengths are queued from the GENA thread; an IdArray that arrives as null counts as 0.
        BlockingQueue<Integer> lengths = new LinkedBlockingQueue<Integer>();
        CountDownLatch established = new CountDownLatch(1);
        controlPoint.getControlPoint().execute(new SubscriptionCallback(service("Playlist")) {
            protected void eventReceived(GENASubscription subscription) {
                byte[] array = (byte[]) ((StateVariableValue<?>) subscription.getCurrentValues().get("IdArray")).getValue();
                lengths.add(array == null ? 0 : array.length);
            }

            protected void established(GENASubscription subscription) {
                established.countDown();
            }

            protected void failed(GENASubscription subscription, UpnpResponse response, Exception e, String message) {
            }

            protected void ended(GENASubscription subscription, CancelReason reason, UpnpResponse response) {
            }

            protected void eventsMissed(GENASubscription subscription, int count) {
            }
        });
        // Returns only after the subscription is confirmed, or fails after 15 s, so the inserts
        // that follow produce events that are received.
        assertTrue(established.await(15, TimeUnit.SECONDS));
        return lengths;
    }

    static IdArray idArray() throws Exception {
        // Calls the IdArray action and fills a new IdArray from its outputs.
        return new ReflectiveResultCallback<IdArray>(controlPoint.getControlPoint(), service("Playlist"), "IdArray", IdArray.class).executeAndGet();
    }
}
