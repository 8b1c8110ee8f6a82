package com.evvera.bubbleupnpserver.server;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.fourthline.cling.model.meta.Device;
import org.fourthline.cling.model.meta.Service;
import org.fourthline.cling.registry.Registry;
import org.fourthline.cling.support.igd.PortMappingListener;
import org.fourthline.cling.support.model.PortMapping;

/**
 * Used only to locate the router's connection service. The empty mapping array, together with the
 * deviceAdded override, means the parent maps nothing.
 */
public class ConnectionServiceListener extends PortMappingListener {

    private static final Logger                     logger = Logger.getLogger(ConnectionServiceListener.class.getName());

    CountDownLatch latch;
    Service connectionService;

    public ConnectionServiceListener(CountDownLatch latch) {
        super(new PortMapping[0]);

        this.latch = latch;
    }

    @Override
    synchronized public void deviceAdded(Registry registry, Device device) {
        Service service;

        if ((service = discoverConnectionService(device)) == null) {
            return;
        }

        connectionService = service;
        latch.countDown();
    }

    /**
     * Null until a matching device has been added.
     */
    public Service getConnectionService() {
        return connectionService;
    }

}
