package org.fourthline.cling.bridge;

import org.jupnp.UpnpService;
import org.jupnp.protocol.ProtocolFactoryImpl;

/**
 * Stand-in for Cling's bridge module: the protocols of a bridge service.
 */
public class BridgeProtocolFactory extends ProtocolFactoryImpl {

    public BridgeProtocolFactory(UpnpService upnpService) {
        super(upnpService);
    }
}
