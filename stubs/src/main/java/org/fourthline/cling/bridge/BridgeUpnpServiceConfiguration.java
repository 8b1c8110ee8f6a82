package org.fourthline.cling.bridge;

import java.net.URL;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.link.proxy.CombinedDescriptorBinder;
import org.jupnp.DefaultUpnpServiceConfiguration;
import org.jupnp.model.Namespace;
import org.jupnp.model.meta.Device;

/**
 * Stand-in for Cling's bridge module: where this bridge's REST resources are reached from its
 * peers, and which local devices it exports to them.
 */
public class BridgeUpnpServiceConfiguration extends DefaultUpnpServiceConfiguration {
    private static final Logger log = Logger.getLogger(BridgeUpnpServiceConfiguration.class.getName());
    private final String contextPath;
    private final String credentials;
    private final CombinedDescriptorBinder combinedDescriptorBinder = new CombinedDescriptorBinder(this);

    /**
     * @param credentials what a peer must send in each request to this bridge, null for nothing
     */
    public BridgeUpnpServiceConfiguration(URL localBaseURL, String contextPath, String credentials) {
        this.contextPath = contextPath;
        this.credentials = credentials;
        log.info(String.format("bridge resources at %s%s", localBaseURL, contextPath));
    }

    public String getCredentials() {
        return credentials;
    }

    public CombinedDescriptorBinder getCombinedDescriptorBinder() {
        return combinedDescriptorBinder;
    }

    /**
     * The bridge's paths: the device, service, control and event paths under the context path.
     */
    @Override
    public Namespace getNamespace() {
        return new Namespace(contextPath);
    }

    /**
     * Whether a device of the registry is exported to linked peers.
     */
    public boolean isBridgedDevice(Device device) {
        return true;
    }
}
