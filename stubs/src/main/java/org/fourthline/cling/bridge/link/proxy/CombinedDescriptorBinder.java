package org.fourthline.cling.bridge.link.proxy;

import org.fourthline.cling.bridge.BridgeUpnpServiceConfiguration;
import org.fourthline.cling.bridge.link.Endpoint;

/**
 * Stand-in for Cling's bridge module: reads and writes a device with its services' descriptions
 * in one document.
 */
public class CombinedDescriptorBinder {
    protected final BridgeUpnpServiceConfiguration configuration;

    public CombinedDescriptorBinder(BridgeUpnpServiceConfiguration configuration) {
        this.configuration = configuration;
    }

    public ProxyLocalDevice read(String xml, Endpoint endpoint) throws Exception {
        throw new UnsupportedOperationException("not implemented");
    }
}
