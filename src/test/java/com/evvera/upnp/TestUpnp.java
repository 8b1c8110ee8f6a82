/*
 * Builds jUPnP services whose stream client and stream server come from the org.fourthline.cling
 * transport classes, and waits for devices to show up in a service's registry. A static
 * initializer starts a daemon thread that installs a ThreadTaskQueue with ThreadTaskExecutor and
 * runs its tasks, so loading the class gives posted tasks a runner before any test calls start.
 * Tests call start, then waitForDevice on the returned service, and must call shutdown themselves.
 */
package com.evvera.upnp;

import java.util.function.Predicate;

import com.evvera.common.utils.ThreadTaskExecutor;
import com.evvera.common.utils.ThreadTaskQueue;

import org.fourthline.cling.transport.impl.StreamServerImpl;
import org.fourthline.cling.transport.impl.apache.StreamClientConfigurationImpl;
import org.fourthline.cling.transport.impl.apache.StreamClientImpl;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.UpnpService;
import org.jupnp.UpnpServiceImpl;
import org.jupnp.model.message.header.STAllHeader;
import org.jupnp.model.meta.Device;
import org.jupnp.transport.spi.NetworkAddressFactory;
import org.jupnp.transport.spi.StreamClient;
import org.jupnp.transport.spi.StreamServer;

/**
 * A UPnP stack on the project's HTTP transport, for tests run inside ../shared/netns-run.sh.
 */
public class TestUpnp {

    static {
        // the program's main task loop, which runs what the renderers post
        Thread mainLoop = new Thread(() -> {
            // The queue is created and drained on this thread; an InterruptedException from
            // runNextTask is the only way out of the loop, and it ends silently.
            ThreadTaskQueue queue = new ThreadTaskQueue();
            ThreadTaskExecutor.setTaskQueue(queue);
            try {
                while (true)
                    queue.runNextTask();
            } catch (InterruptedException e) {
            }
        }, "main loop");
        // Daemon, so the JVM can exit after the tests even though the loop never returns by
        // itself.
        mainLoop.setDaemon(true);
        mainLoop.start();
    }

    public static UpnpService start() {
        // Only the two transport factories are overridden; every other setting comes from
        // DefaultUpnpServiceConfiguration.
        UpnpService upnpService = new UpnpServiceImpl(new DefaultUpnpServiceConfiguration() {
            @Override
            public StreamClient createStreamClient() {
                return new StreamClientImpl(new StreamClientConfigurationImpl());
            }

            @Override
            public StreamServer createStreamServer(NetworkAddressFactory networkAddressFactory) {
                return new StreamServerImpl(networkAddressFactory.getStreamListenPort());
            }
        });
        // startup must run before the registry or control point are used; the caller owns the
        // service and its shutdown.
        upnpService.startup();
        return upnpService;
    }

    /**
     * Searches until a device of the registry matches, for at most 20 s.
     */
    public static Device waitForDevice(UpnpService upnpService, Predicate<Device> match) throws InterruptedException {
        // 40 rounds of 500 ms give the 20 s limit; a search is sent at i = 0, 8, 16, 24 and 32,
        // every 4 s, five in all.
        for (int i = 0; i < 40; i++) {
            if (i % 8 == 0)
                upnpService.getControlPoint().search(new STAllHeader());
            // The registry is checked every round, so a device found through its own announcements
            // also matches between searches.
            for (Device device : upnpService.getRegistry().getDevices()) {
                if (match.test(device))
                    return device;
            }
            Thread.sleep(500);
        }
        throw new AssertionError("device not found");
    }

    /**
     * Matches the friendly name exactly; a device with no friendly name never matches, while a
     * null argument throws.
     */
    public static Device waitForDevice(UpnpService upnpService, String friendlyName) throws InterruptedException {
        return waitForDevice(upnpService, d -> friendlyName.equals(d.getDetails().getFriendlyName()));
    }
}
