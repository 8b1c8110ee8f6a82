package com.evvera.upnp.openhome.service;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;

import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;

/**
 * OpenHome Receiver: built with the device but not exposed by it, so it has no actions.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Receiver"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Receiver", version = 1))
public class ReceiverService {
	@UpnpStateVariable(sendEvents = false) private String protocolInfo = "";

	public ReceiverService(LocalServiceManager<ReceiverService> manager, OpenHomePlayer player) {
	}
}
