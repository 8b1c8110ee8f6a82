/*
 * Adapts an already running jUPnP `UpnpService` to the `BridgeUpnpService` interface. The control
 * point, registry and router come from the wrapped service, while the configuration and
 * `LinkManager` belong to this wrapper. The constructor builds the link manager and subscribes its
 * device discovery to the registry. Shutdown stops only the link manager.
 */
package com.evvera.bubbleupnpserver.server;

import org.jupnp.UpnpService;
import org.fourthline.cling.bridge.BridgeProtocolFactory;
import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.fourthline.cling.bridge.link.LinkManager;
import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.protocol.ProtocolFactory;
import org.jupnp.registry.Registry;
import org.jupnp.transport.Router;

public class BridgeUpnpServiceWrapper implements BridgeUpnpService {
    final private UpnpService upnpService;
    final private BridgeUpnpServiceConfiguration configuration;
    final private LinkManager linkManager;

    public BridgeUpnpServiceWrapper(UpnpService upnpService, BridgeUpnpServiceConfiguration configuration) {
        this.upnpService = upnpService;
        this.configuration = configuration;
        // This runs from the constructor, so a subclass override executes before the subclass's
        // own field initialisers.
        linkManager = createLinkManager();
        // Registering this listener is what lets registry device events reach the link manager.
        this.getRegistry().addListener(linkManager.getDeviceDiscovery());
    }

    protected LinkManager createLinkManager() {
        return new LinkManager(this);
    }

    @Override
    public BridgeUpnpServiceConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public LinkManager getLinkManager() {
        return linkManager;
    }

    @Override
    public ControlPoint getControlPoint() {
        return upnpService.getControlPoint();
    }

    @Override
    public ProtocolFactory getProtocolFactory() {
        // Each call builds a new `BridgeProtocolFactory` bound to this wrapper.
        return new BridgeProtocolFactory(this);
    }

    @Override
    public Registry getRegistry() {
        return upnpService.getRegistry();
    }

    @Override
    public Router getRouter() {
        return upnpService.getRouter();
    }

    /**
     * The wrapped UpnpService is already started.
     */
    @Override
    public void startup() {
    }

    @Override
    public void shutdown() {
        // The wrapped `UpnpService` is left running, matching the empty `startup`.
        getLinkManager().shutdown();
    }
}
