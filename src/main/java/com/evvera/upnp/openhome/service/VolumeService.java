/*
 * Maps the OpenHome Volume service onto the player. Volume and mute requests are passed on to the
 * player, and the local fields change only when the player calls back through the VolumeListener
 * methods, which also fire the evented changes. Limit, max, unity and step count all equal the
 * player's volume limit, so one step is one unit of player volume. Balance and fade report a
 * maximum of 0.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;

import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;

/**
 * OpenHome Volume over the player: the renderer's volume in steps of one up to its maximum, and
 * its mute. Balance and fade are not supported (their maximum is 0).
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Volume"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Volume", version = 1),
		stringConvertibleTypes = Long.class)
public class VolumeService implements OpenHomePlayer.VolumeListener {
	@UpnpStateVariable(datatype = "ui4") private long volume;
	@UpnpStateVariable private boolean mute;
	@UpnpStateVariable(datatype = "ui4") private long volumeLimit;
	@UpnpStateVariable(datatype = "ui4") private long volumeMax;
	@UpnpStateVariable(datatype = "ui4") private long volumeUnity;
	@UpnpStateVariable(datatype = "ui4") private long volumeSteps;
	/**
	 * The service reports a fixed 1024 milli-dB per step; this value does not come from the
	 * player.
	 */
	@UpnpStateVariable(datatype = "ui4") private long volumeMilliDbPerStep = 1024;
	@UpnpStateVariable(datatype = "ui4") private long balanceMax = 0;
	@UpnpStateVariable(datatype = "ui4") private long fadeMax = 0;

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final OpenHomePlayer player;

	public VolumeService(LocalServiceManager<VolumeService> manager, OpenHomePlayer player) {
		this.player = player;
		// All four take the player's limit. For example, a limit of 100 gives a max, limit, unity
		// and step count of 100 each.
		volumeMax = volumeLimit = volumeUnity = volumeSteps = player.getVolumeLimit();
		// A negative starting volume from the player is clamped to 0.
		volume = Math.max(0, player.getVolume());
		mute = player.isMuted();
		// The listener is added only after the fields are set, so the first callback already finds
		// an initialised state.
		player.addVolumeListener(this);
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	@Override
	public void onVolumeChanged(long value) {
		// The callback's value is stored as given, with no clamping, and fired as a Volume change.
		long old = volume;
		volume = value;
		propertyChangeSupport.firePropertyChange("Volume", old, value);
	}

	@Override
	public void onMuteChanged(boolean value) {
		boolean old = mute;
		mute = value;
		propertyChangeSupport.firePropertyChange("Mute", old, value);
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "VolumeMax", stateVariable = "VolumeMax"),
			@UpnpOutputArgument(name = "VolumeUnity", stateVariable = "VolumeUnity"),
			@UpnpOutputArgument(name = "VolumeSteps", stateVariable = "VolumeSteps"),
			@UpnpOutputArgument(name = "VolumeMilliDbPerStep", stateVariable = "VolumeMilliDbPerStep"),
			@UpnpOutputArgument(name = "BalanceMax", stateVariable = "BalanceMax"),
			@UpnpOutputArgument(name = "FadeMax", stateVariable = "FadeMax") })
	public void characteristics() {
	}

	@UpnpAction
	public void setVolume(@UpnpInputArgument(name = "Value", stateVariable = "Volume") UnsignedIntegerFourBytes value) throws ActionException {
		// The request is capped at volumeMax; with a max of 100, a request of 150 sets the player
		// to 100. The volume field is not changed here; it follows when the player calls
		// onVolumeChanged.
		player.setVolume(Math.min(value.getValue(), volumeMax));
	}

	@UpnpAction
	public void volumeInc() throws ActionException {
		// The step is taken from the last volume the player reported and is capped at the max, so
		// at the max this sends the max again.
		player.setVolume(Math.min(volume + 1, volumeMax));
	}

	@UpnpAction
	public void volumeDec() throws ActionException {
		// Flooring at 0 means that at a volume of 0 this sends 0 rather than -1.
		player.setVolume(Math.max(volume - 1, 0));
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Volume"))
	public void volume() {
	}

	@UpnpAction
	public void setMute(@UpnpInputArgument(name = "Value", stateVariable = "Mute") boolean value) throws ActionException {
		// Mute is passed straight to the player; the mute field updates through onMuteChanged.
		player.setMuted(value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Mute"))
	public boolean mute() {
		return mute;
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "VolumeLimit"))
	public void volumeLimit() {
	}
}
