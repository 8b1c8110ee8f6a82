package com.evvera.upnp.openhome.service;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;

import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;

/**
 * OpenHome Sender: built with the device but not exposed by it, so it has no actions.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Sender"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Sender", version = 1))
public class SenderService {
	@UpnpStateVariable(sendEvents = false) private String protocolInfo = "";

	public SenderService(LocalServiceManager<SenderService> manager, OpenHomePlayer player) {
	}
}
