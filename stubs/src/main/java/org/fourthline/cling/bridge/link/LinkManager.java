package org.fourthline.cling.bridge.link;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;
import org.fourthline.cling.bridge.link.proxy.ProxyLocalDevice;
import org.jupnp.model.meta.LocalDevice;

/**
 * Stand-in for Cling's bridge module: the links of a bridge to its peers.
 */
public class LinkManager {
    private static final Logger log = Logger.getLogger(LinkManager.class.getName());

    protected final BridgeUpnpService upnpService;
    protected final ProxyDiscovery deviceDiscovery;
    private final Map<String, Endpoint> endpoints = new ConcurrentHashMap<String, Endpoint>();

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

    public Collection<Endpoint> getEndpoints() {
        return endpoints.values();
    }

    public Endpoint getEndpoint(String id) {
        return endpoints.get(id);
    }

    /**
     * Links a peer, or updates its link; a new peer receives the exported devices, off this
     * thread. Returns whether the link is new.
     */
    public boolean register(final Endpoint endpoint) {
        if (endpoints.put(endpoint.getId(), endpoint) != null)
            return false;

        log.info(String.format("new link: %s at %s", endpoint.getId(), endpoint.getCallback()));
        upnpService.getConfiguration().getAsyncProtocolExecutor().execute(new Runnable() {
            public void run() {
                getDeviceDiscovery().putCurrentDevices(endpoint);
            }
        });
        return true;
    }

    /**
     * Drops a peer's link and the proxies of its devices. Returns whether the peer was linked.
     */
    public boolean deregister(String id) {
        if (endpoints.remove(id) == null)
            return false;

        for (LocalDevice device : new ArrayList<LocalDevice>(upnpService.getRegistry().getLocalDevices())) {
            if (device instanceof ProxyLocalDevice && ((ProxyLocalDevice) device).getEndpoint().getId().equals(id))
                upnpService.getRegistry().removeDevice(device);
        }
        log.info("removed link: " + id);
        return true;
    }

    /**
     * Withdraws every link, at the peers too.
     */
    public synchronized void shutdown() {
        for (Endpoint endpoint : new ArrayList<Endpoint>(endpoints.values())) {
            deregister(endpoint.getId());
            try {
                Endpoint.send(endpoint.open("DELETE", endpoint.url("/link/" + endpoint.getId())), null, null, null);
            } catch (Exception e) {
                log.warning(String.format("could not remove link at %s: %s", endpoint.getCallback(), e));
            }
        }
    }
}
