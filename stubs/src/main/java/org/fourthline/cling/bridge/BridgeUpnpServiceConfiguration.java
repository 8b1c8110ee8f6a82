package org.fourthline.cling.bridge;

import java.net.URL;

import org.fourthline.cling.bridge.link.proxy.CombinedDescriptorBinder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.meta.Device;

/**
 * Stand-in for Cling's bridge module: where this bridge's REST resources are reached from its
 * peers, and which local devices it exports to them.
 */
public class BridgeUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    private final URL localBaseURL;
    private final String contextPath;
    private final CombinedDescriptorBinder combinedDescriptorBinder = new CombinedDescriptorBinder(this);

    /**
     * @param streamListenPort the UPnP stream port, null for any free one
     */
    public BridgeUpnpServiceConfiguration(URL localBaseURL, String contextPath, Integer streamListenPort) {
        super(streamListenPort == null ? 0 : streamListenPort);
        this.localBaseURL = localBaseURL;
        this.contextPath = contextPath;
    }

    public URL getLocalBaseURL() {
        return localBaseURL;
    }

    public String getContextPath() {
        return contextPath;
    }

    public CombinedDescriptorBinder getCombinedDescriptorBinder() {
        return combinedDescriptorBinder;
    }

    /**
     * Whether a device of the registry is exported to linked peers.
     */
    public boolean isBridgedDevice(Device device) {
        return true;
    }
}
