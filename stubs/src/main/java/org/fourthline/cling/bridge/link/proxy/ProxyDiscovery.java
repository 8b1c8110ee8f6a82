package org.fourthline.cling.bridge.link.proxy;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.jupnp.registry.DefaultRegistryListener;

/**
 * Stand-in for Cling's bridge module: follows the registry for devices to export to peers.
 */
public class ProxyDiscovery extends DefaultRegistryListener {
    private final BridgeUpnpService upnpService;

    public ProxyDiscovery(BridgeUpnpService upnpService) {
        this.upnpService = upnpService;
    }

    public BridgeUpnpService getUpnpService() {
        return upnpService;
    }

    /**
     * The combined descriptor of a device of the registry, null when the device is unknown.
     */
    public String getProxyDeviceDescriptor(String udn, String name) {
        return null;
    }
}
