package org.fourthline.cling.bridge;

import org.fourthline.cling.bridge.link.LinkManager;
import org.jupnp.UpnpService;

/**
 * Stand-in for Cling's bridge module: a UPnP service that also manages links to other bridges.
 */
public interface BridgeUpnpService extends UpnpService {

    @Override
    BridgeUpnpServiceConfiguration getConfiguration();

    LinkManager getLinkManager();
}
