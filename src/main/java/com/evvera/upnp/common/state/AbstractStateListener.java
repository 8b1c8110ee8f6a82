package com.evvera.upnp.common.state;

import com.evvera.upnp.linn.SourceStatus;

/**
 * Told of each transport state a renderer reports; subclasses override what they need.
 */
public abstract class AbstractStateListener {
	public void onTransportStateChanged(SourceStatus.TransportState state) {
	}
}
