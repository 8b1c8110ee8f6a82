/*
 * Port-mapping listener created with no mappings of its own and used to wait for a router
 * connection service. When an added device offers one, it stores that service and counts the
 * shared latch down.
 */
package com.evvera.bubbleupnpserver.server;

import java.util.concurrent.CountDownLatch;
import java.util.logging.Logger;

import org.jupnp.model.meta.Device;
import org.jupnp.model.meta.Service;
import org.jupnp.registry.Registry;
import org.jupnp.support.igd.PortMappingListener;
import org.jupnp.support.model.PortMapping;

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

        // Devices without a connection service are ignored. Each later match overwrites the stored
        // service and counts down again.
        if ((service = discoverConnectionService(device)) == null) {
            return;
        }

        connectionService = service;
        latch.countDown();
    }

    public Service getConnectionService() {
        return connectionService;
    }

}
