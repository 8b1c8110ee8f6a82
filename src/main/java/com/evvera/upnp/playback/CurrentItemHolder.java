package com.evvera.upnp.playback;

import com.evvera.upnp.common.state.AbstractStateListener;
import com.evvera.upnp.linn.SourceStatus.TransportState;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The item a renderer plays and its transport state. Each state goes first to the timers, which
 * poll the position, then to the listeners, which advance tracks.
 */
public class CurrentItemHolder {
	private final List<AbstractStateListener> timers = new CopyOnWriteArrayList<AbstractStateListener>();
	private final List<AbstractStateListener> listeners = new CopyOnWriteArrayList<AbstractStateListener>();
	private volatile DIDLItem currentItem;

	public void addTimer(AbstractStateListener timer) {
		timers.add(timer);
	}

	public void removeTimer(AbstractStateListener timer) {
		timers.remove(timer);
	}

	public void addListener(AbstractStateListener listener) {
		listeners.add(listener);
	}

	public void removeListener(AbstractStateListener listener) {
		listeners.remove(listener);
	}

	public DIDLItem getCurrentItem() {
		return currentItem;
	}

	public void setCurrentItem(DIDLItem item) {
		currentItem = item;
	}

	/**
	 * The renderer's own metadata replaces the item only while no known item is current.
	 */
	public boolean shouldUpdateItem() {
		return currentItem == null || currentItem == DIDLItem.NullItem;
	}

	public void setTransportState(TransportState state) {
		for (AbstractStateListener timer : timers)
			timer.onTransportStateChanged(state);
		for (AbstractStateListener listener : listeners)
			listener.onTransportStateChanged(state);
	}
}
