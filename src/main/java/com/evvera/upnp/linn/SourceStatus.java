package com.evvera.upnp.linn;

import com.evvera.upnp.playback.CurrentItemHolder;

/**
 * The playback state of a renderer's current source.
 */
public interface SourceStatus {
	enum TransportState {
		Undefined, Stopped, Playing, Paused, Transitioning, Recording, PausedRecording
	}

	CurrentItemHolder getCurrentItemHolder();
	void setTransportEnabled(boolean enabled);
}
