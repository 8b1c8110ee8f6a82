package com.evvera.upnp.openhome.service;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;

import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;

/**
 * OpenHome Radio: built with the device but not exposed by it, so it has no actions.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Radio"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Radio", version = 1))
public class RadioService {
	@UpnpStateVariable(sendEvents = false) private String protocolInfo = "";

	public RadioService(LocalServiceManager<RadioService> manager, OpenHomePlayer player) {
	}
}
