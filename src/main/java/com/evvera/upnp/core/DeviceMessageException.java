package com.evvera.upnp.core;

import org.jupnp.model.meta.Device;

/**
 * A message from a device that could not be handled: which device, what was done, and why.
 */
public class DeviceMessageException extends Exception {
	protected final Device device;

	public DeviceMessageException(Device device, Exception cause, String message) {
		super(message, cause);
		this.device = device;
	}

	public Device getDevice() {
		return device;
	}

	@Override
	public String toString() {
		return String.format("%s: %s: %s ", device.getDetails().getFriendlyName(), getMessage(), getCause());
	}
}
