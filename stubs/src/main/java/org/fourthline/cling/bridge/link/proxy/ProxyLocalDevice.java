package org.fourthline.cling.bridge.link.proxy;

import org.fourthline.cling.bridge.link.Endpoint;
import org.jupnp.model.ValidationException;
import org.jupnp.model.meta.DeviceDetails;
import org.jupnp.model.meta.DeviceIdentity;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.DeviceType;

/**
 * Stand-in for Cling's bridge module: a local device whose actions a peer bridge executes.
 */
public class ProxyLocalDevice extends org.jupnp.model.meta.LocalDevice {
    private final Endpoint endpoint;

    public ProxyLocalDevice(DeviceIdentity identity, DeviceType type, DeviceDetails details, LocalService<?>[] services, Endpoint endpoint) throws ValidationException {
        super(identity, type, details, services);
        this.endpoint = endpoint;
    }

    public Endpoint getEndpoint() {
        return endpoint;
    }
}
