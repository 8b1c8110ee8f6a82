/*
 * Tracks the player's playing position and track length, in seconds, for the OpenHome Time
 * service. The constructor registers the service as a position listener, so the player's callbacks
 * are its only input. Each callback clamps negative values to 0, stores the value and fires a
 * change event. A position lower than the previous one is counted as a new track. The Time action
 * returns the three fields together.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;

/**
 * OpenHome Time: the position and length of the playing track, in seconds. A position that goes
 * back counts as a new track.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Time"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Time", version = 1),
		stringConvertibleTypes = Long.class)
public class TimeService implements OpenHomePlayer.PositionListener {
	/**
	 * Starts at 0 and rises by one each time the reported position moves backwards.
	 */
	@UpnpStateVariable(datatype = "ui4") private long trackCount;
	@UpnpStateVariable(datatype = "ui4") private long duration;
	@UpnpStateVariable(datatype = "ui4") private long seconds;

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	public TimeService(LocalServiceManager<TimeService> manager, OpenHomePlayer player) {
		// Registers here so that updates flow in from the moment the service is built.
		player.addPositionListener(this);
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	public long getSeconds() {
		return seconds;
	}

	@Override
	public void onPlayingPositionChanged(long position) {
		long old = seconds;
		// A negative position is clamped to 0. For example, -3 is stored as 0.
		seconds = Math.max(0, position);
		// A backward move counts as a new track. For example, old 120 and new 5 raises trackCount;
		// old 5 and new 5 does not.
		if (seconds < old) {
			trackCount++;
			// TrackCount is fired before Seconds, so listeners learn of the new track first.
			propertyChangeSupport.firePropertyChange("TrackCount", trackCount - 1, trackCount);
		}
		propertyChangeSupport.firePropertyChange("Seconds", old, seconds);
	}

	@Override
	public void onPlayingLengthChanged(long playingLength) {
		long old = duration;
		// A negative length is clamped to 0, as for the position.
		duration = Math.max(0, playingLength);
		propertyChangeSupport.firePropertyChange("Duration", old, duration);
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "TrackCount", stateVariable = "TrackCount"),
			@UpnpOutputArgument(name = "Duration", stateVariable = "Duration"),
			@UpnpOutputArgument(name = "Seconds", stateVariable = "Seconds") })
	public void time() {
	}
}
