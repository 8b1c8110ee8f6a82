package org.fourthline.cling.bridge.link;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;

/**
 * Stand-in for Cling's bridge module: the links of a bridge to its peers.
 */
public class LinkManager {
    protected final BridgeUpnpService upnpService;
    protected final ProxyDiscovery deviceDiscovery;

    public LinkManager(BridgeUpnpService upnpService) {
        this(upnpService, new ProxyDiscovery(upnpService));
    }

    public LinkManager(BridgeUpnpService upnpService, ProxyDiscovery deviceDiscovery) {
        this.upnpService = upnpService;
        this.deviceDiscovery = deviceDiscovery;
    }

    public ProxyDiscovery getDeviceDiscovery() {
        return deviceDiscovery;
    }

    public void shutdown() {
    }
}
