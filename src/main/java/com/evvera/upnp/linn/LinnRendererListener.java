package com.evvera.upnp.linn;

import com.evvera.upnp.core.BadXmlException;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.utils.didl.DIDLItem;

import org.jupnp.support.model.TransportAction;

/**
 * Receives what a renderer's services report. BaseRenderer implements it to cache each value and
 * pass it on to its own listeners, such as AvRendererController.
 */
public interface LinnRendererListener {
	/**
	 * Bit 1 asks for position updates; 0 refuses the listener.
	 */
	int getCapabilityMask();
	void setSource(Source source, SourceStatus status);
	void setTransportActions(TransportAction[] actions);
	void setDetails(InfoService.Details details);
	void setCurrentItem(DIDLItem item);
	void setMute(boolean mute);
	/**
	 * The renderer's volume; AvRendererDevice scales it to 0..100 before passing it on.
	 */
	void updateVolume(long volume);
	void setVolume(int volume);
	void setBass(int bass);
	void setRepeat(boolean repeat);
	void setShuffle(boolean shuffle);
	void setLoop(boolean loop);
	void updatePosition(long elapsedTime, long totalTime);
	void onBadXml(BadXmlException e);
}
