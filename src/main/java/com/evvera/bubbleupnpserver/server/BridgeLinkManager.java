/*
 * Link manager that keeps a reference to the wrapper service that owns it and returns its device
 * discovery as a BridgeDeviceManager from both accessors.
 */
package com.evvera.bubbleupnpserver.server;

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.link.LinkManager;
import org.fourthline.cling.bridge.link.proxy.ProxyDiscovery;

class BridgeLinkManager extends LinkManager {

	final BridgeUpnpServiceWrapper owner;

	BridgeLinkManager(BridgeUpnpServiceWrapper owner, BridgeUpnpService bridgeUpnpService, ProxyDiscovery discovery) {
        super(bridgeUpnpService, discovery);
		this.owner = owner;
    }

	public BridgeDeviceManager getBridgeDiscovery() {
		// Throws ClassCastException unless the discovery passed to the constructor is a
		// BridgeDeviceManager.
		return (BridgeDeviceManager)super.getDeviceDiscovery();
	}
	
    @Override
    public ProxyDiscovery getDeviceDiscovery() {
    	return getBridgeDiscovery();
    }
}
