/*
 * Adapts a UPnP AV renderer to the OpenHome player interface by wrapping the device in an
 * AvRendererDevice, turning off AV transport eventing, and subscribing to both the renderer's
 * callbacks and its current item holder's transport-state changes. Volume, mute and position
 * callbacks are cached and passed on to the single listener registered for each kind. Play, pause
 * and stop call the AVTransport service's stop() first and start() in a finally block. In between
 * they send the action and poll the renderer until it reports the expected state. setTrack and
 * setNextTrack hold the current and queued tracks, which updateTransportState promotes when a
 * track ends.
 */
package com.evvera.upnp.openhome.renderer.av;

import com.evvera.upnp.av.AvRendererDevice;
import com.evvera.upnp.av.service.AVTransportService;
import com.evvera.upnp.core.BadXmlException;
import com.evvera.upnp.core.RendererHost;
import com.evvera.upnp.linn.LinnRendererListener;
import com.evvera.upnp.linn.SourceStatus;
import com.evvera.upnp.linn.SourceStatus.TransportState;
import com.evvera.upnp.linn.service.InfoService;
import com.evvera.upnp.linn.service.Source;
import com.evvera.upnp.openhome.OpenHomePlayer;
import com.evvera.upnp.common.state.AbstractStateListener;
import com.evvera.upnp.utils.action.BaseActionCallback.InterruptedActionException;
import com.evvera.upnp.utils.didl.DIDLItem;

import java.util.logging.Logger;

import org.jupnp.controlpoint.ControlPoint;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.Device;
import org.jupnp.model.types.ErrorCode;
import org.jupnp.support.model.TransportAction;

public class AvRendererController implements LinnRendererListener, OpenHomePlayer {

	private static final Logger logger = Logger.getLogger(AvRendererController.class.getName());	
	/**
	 * Every control call and every event subscription of this controller goes through this wrapped
	 * device.
	 */
	AvRendererDevice avRenderer;

	/**
	 * Each slot holds one listener, and the add methods overwrite it, so registering a second
	 * listener of a kind drops the first.
	 */
	VolumeListener volumeListener;
	PlaybackListener trackListener;
	PositionListener positionListener;
	MetadataListener metadataListener;
	
	/**
	 * Written by the renderer callbacks updateVolume and setMute; getVolume reads volume without
	 * taking the lock.
	 */
	volatile long volume;
	volatile boolean muted;
	

	// transport state
	TransportState transportState;
	TransportStateListener transportListener;
	/**
	 * uri/metadata hold the current track; nextUri/nextMetadata hold the one queued by setNextTrack.
	 */
	String uri, metadata, nextUri, nextMetadata;
	/**
	 * Read only by setNextTrack, to decide whether a queued track is also sent to the renderer.
	 */
	boolean gaplessEnabled;
	
	@Override
	public void setGaplessEnabled(boolean enabled) {
		this.gaplessEnabled = enabled;
		logInfo("enabled gapless: " + enabled);
	}

	/**
	 * Throws when the device has no AVTransport service; both listeners are registered before
	 * activate(false) is called.
	 */
	public AvRendererController(ControlPoint controlPoint, Device device, RendererHost host) throws Exception{
		avRenderer = new AvRendererDevice(controlPoint, device, host, null);
		
		if (!avRenderer.hasAvTransport())
			throw new Exception("UPnP AV renderer cannot be controlled. If this is a WMP renderer make sure you enabled remote control in WMP.");
		
		avRenderer.setOpenHomeRenderer(true);
		avRenderer.setAvTransportEventing(false);
		avRenderer.addListener(this);
		
		transportListener = new TransportStateListener();
		avRenderer.getCurrentItemHolder().addListener(transportListener);				
		
		avRenderer.activate(false);
		
	}

	@Override
	public void release() {
		if(avRenderer==null) return;
		avRenderer.deactivate();
		avRenderer.getCurrentItemHolder().removeListener(transportListener);
		avRenderer.removeListener(this);
	}

	@Override
	public long getVolume() {
		return volume;
	}

	@Override
	public long getVolumeLimit() {
		return avRenderer.getVolumeLimit();
	}

	@Override
	public void setVolume(long volume) throws ActionException {
		// The long is narrowed by a plain cast, so values outside the int range wrap.
		avRenderer.setVolumeIndex((int) volume);
	}

	@Override
	public synchronized boolean isMuted() {
		return muted;
	}

	@Override
	public void setMuted(boolean muted) throws ActionException {
		avRenderer.setMuted(muted);		
	}

	@Override
	public boolean isGaplessSupported() {
		return avRenderer.supportsGapless();
	}

	@Override
	public void addVolumeListener(VolumeListener volumeListener) {
		this.volumeListener = volumeListener;		
	}

	@Override
	public void addPositionListener(PositionListener positionListener) {
		this.positionListener = positionListener;
	}

	@Override
	public void addPlaybackListener(PlaybackListener playbackListener) {
		trackListener = playbackListener;
		
	}

	@Override
	public void addMetadataListener(MetadataListener metadataListener) {
		this.metadataListener = metadataListener;		
	}

	@Override
	public String getProtocolInfo() {
		return avRenderer.getSinkProtocolInfo();
	}	

	@Override
	public void setRepeat(boolean repeat) {
		/**
		 * Ignored
		 */
	}

	@Override
	public void setShuffle(boolean shuffle) {
		/**
		 * Ignored
		 */
		
	}

	

	@Override
	public void setCurrentItem(DIDLItem item){
		/**
		 * Not used
		 */
	}
	
	@Override
	public void setDetails(InfoService.Details details) {
		/**
		 *Not used
		 */
		
	}

	@Override
	public synchronized void updateVolume(long newVolume) {
		// The value is stored and the listener called while the monitor is held, so the listener
		// runs on the notifying thread inside the lock.
		this.volume = newVolume;		
		if (volumeListener != null)
			volumeListener.onVolumeChanged(volume);
		
	}

	@Override
	public synchronized void setMute(boolean newMute) {
		this.muted = newMute;		
		if (volumeListener != null)
			volumeListener.onMuteChanged(muted);
	}

	@Override
	public synchronized void updatePosition(long elapsedTime, long totalTime) {
		
		// Without a listener, position updates are dropped; otherwise elapsed time is reported
		// before total length.
		if (positionListener == null)
			return;
		
		positionListener.onPlayingPositionChanged(elapsedTime);
		positionListener.onPlayingLengthChanged(totalTime);
		
	}

	@Override
	public void setSource(Source source, SourceStatus sourceStatus) {
		/*
		 * Not used
		 */		
	}

	@Override
	public void setLoop(boolean loop) {
		/**
		 * Ignored
		 */		
	}

	@Override
	public void setTransportActions(TransportAction[] actions) {
		
	}

	@Override
	public void onBadXml(BadXmlException e) {
		
	}

	@Override
	public int getCapabilityMask() {
		// 0xffff sets all of the low 16 bits, so every capability flag in that range is reported.
		return 0xffff;
	}
	
	/**
	 * Reached from TransportStateListener. A repeated state is ignored; the early return inside
	 * the promotion branch is the only path that skips applyTransportState at the end.
	 */
	protected synchronized void updateTransportState(TransportState newState) {
		if (newState == transportState)			
			return;
		
		// Only a stop that follows Playing or Transitioning counts as the end of a track. Paused
		// to Stopped, or a first report of Stopped while the state is still null, applies Stopped
		// without promoting anything.
		if (newState == TransportState.Stopped && (transportState == TransportState.Playing || transportState == TransportState.Transitioning)) {						
			if (nextUri != null) {
				// The raw queued DIDL becomes the current track first, so play(true) sends the new
				// uri and metadata. play is synchronized on this same object and re-enters the
				// lock.
				setTrack(nextUri, nextMetadata);				
				if(!avRenderer.isGaplessTransportStateChange()){
					// Without a gapless switch the next slot is cleared and the track is started
					// explicitly. The early return skips applying Stopped, because play waits
					// for Playing and applies that state itself. If the restart throws, control
					// falls through and Stopped is applied.
					setNextTrack(null, null); // play one track at a time
					try {
						logInfo("playing next item");
						play(true);
						if(trackListener!=null){
							trackListener.onTrackAdvance();
						}
						return;
					} catch (Exception e) {
						logWarning(String.format("cannot play next item: %s: %s", uri, e.getMessage()));
					}
				}
				else{
					// After a gapless switch the renderer advances on its own; only the listener is
					// told.
					logger.info("gapless TransportState change");
					if(trackListener!=null){
						trackListener.onTrackAdvance();
					}
				}
			}else{
				logInfo("no next item to play");
			}
		}

		applyTransportState(newState);
	}
	
	/**
	 * Example mapping: Paused to Playing gives onPausedChanged(false), Stopped to Transitioning
	 * gives onStoppedChanged(false), and any state other than Playing, Transitioning or Paused,
	 * Stopped included, gives onStoppedChanged(true).
	 */
	private void notifyStateChanged(TransportState oldState, TransportState newState) {
		if(trackListener==null) return;
		
		switch(newState){
			case Playing:
			case Transitioning:				
				if(oldState==TransportState.Paused){
					trackListener.onPausedChanged(false);
				}else{
					trackListener.onStoppedChanged(false);
				}
				break;
			case Paused:				
				trackListener.onPausedChanged(true);
				break;
			default:
				trackListener.onStoppedChanged(true);
				break;			
		}
	}

	private void applyTransportState(TransportState newState) {
		if (transportState == newState)
			return;

		logInfo("TransportState: " + newState);

		// The listener is notified before the field changes, so notifyStateChanged still sees the
		// old state.
		notifyStateChanged(transportState, newState);
		transportState = newState;
	}

	private TransportState queryTransportState() throws ActionException {
		// The reported state string is uppercased before parsing.
		return AvRendererDevice.parseTransportState(avRenderer.getAvTransportService().getTransportInfo().transportState.toUpperCase());
	}

	/**
	 * Queries, then sleeps 100 ms, then checks the deadline, so at least one query always runs.
	 * With 15000 ms that is at most about 150 polls, fewer if queries are slow. A match applies
	 * the state directly, so listeners hear of it without eventing.
	 */
	private void waitForTransportState(TransportState desiredState, int timeout) throws ActionException {
		long endTime = System.currentTimeMillis() + timeout;

		logInfo(String.format("waitForTransportState: waiting for %s", desiredState));

		while (true) {
			TransportState state = queryTransportState();

			if (state == desiredState) {
				logInfo(String.format("waitForTransportState: done waiting for %s", desiredState));
				applyTransportState(desiredState);
				return;
			}

			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				throw new InterruptedActionException(String.format("interrupted waiting for %s", desiredState));
			}

			if (System.currentTimeMillis() > endTime) {
				String msg = String.format("timeout waiting for %s", desiredState);
				logInfo(msg);
				throw new ActionException(ErrorCode.ACTION_FAILED, msg);
			}
		}
	}	
	
	
	@Override
	public synchronized void play(boolean restart) throws Exception {

		AVTransportService avTransport = avRenderer.getAvTransportService();

		try {

			avTransport.stop();

			// Resuming from Paused sends only play: no URI is set and there is no wait.
			if (!restart && transportState == TransportState.Paused) {
				avTransport.play();
				return;
			}

			// If the stored metadata cannot be parsed, the exception leaves play after the finally
			// block has run.
			DIDLItem item = DIDLItem.fromDIDL(metadata);

			// stop first and wait until the renderer reports Stopped
			try {				
				avTransport.stopPlayback();
				waitForTransportState(TransportState.Stopped, 15000);
				
			} catch (ActionException ex) {
				String error = ex.getMessage();
				// An error code of -1 means no code is available, so only the message is logged. A
				// failed or timed-out stop is logged and the play goes on.
				if(ex.getErrorCode() != -1){
					error += String.format(" (code: %d)", ex.getErrorCode());
				}
				logWarning("play: Stop action failed: " + error);
			}

			// If the DIDL conversion fails, an empty metadata string is sent with the URI.
			String instanceMetadata = "";
			try {
				instanceMetadata = item.toDIDLAVTransportURI(uri, avRenderer.buildDidlLiteOptions());
			} catch (Exception e) {

				logWarning("play: could not parse metadata: " + e);
			}

			logInfo(String.format("setAVTransportURI(%s, %s)", uri, instanceMetadata));
			avTransport.setAVTransportUri(uri, instanceMetadata);

			int delayMs = 0;

			// Delay between setting the URI and play: 0 ms, AvRendererDevice.xbox360PlayDelayMs, 1000 ms or
			// 100 ms, by device kind.
			if (avRenderer.isOwnMediaRenderer())
				delayMs = 0;
			else if (avRenderer.isXbox360())
				delayMs = AvRendererDevice.xbox360PlayDelayMs;
			else if (avRenderer.isSonyBluray())
				delayMs = 1000;
			else
				delayMs = 100;
			
			if (delayMs > 0) {
				logger.info(String.format("play: waiting %s ms...", delayMs));
				try {
					Thread.sleep(delayMs);
				} catch (InterruptedException e) {
					throw new InterruptedActionException("play: delay interrupted");
				}

			}
			avTransport.play();

			waitForTransportState(TransportState.Playing, 15000);

		} finally {
			// Runs on every exit path, including the resume return and any exception, pairing each
			// start() with the stop() above.
			avTransport.start();
		}

	}

	@Override
	public synchronized void pause() throws ActionException {

		try {
			avRenderer.getAvTransportService().stop();
			// The pause goes through the device wrapper rather than the service, but the wait
			// polls the service's transport info.
			avRenderer.pause();
			waitForTransportState(TransportState.Paused, 15000);

		} finally {
			avRenderer.getAvTransportService().start();
		}
	}

	@Override
	public synchronized void stop() throws ActionException {
		try {

			avRenderer.getAvTransportService().stop();
			avRenderer.getAvTransportService().stopPlayback();
			
			waitForTransportState(TransportState.Stopped, 15000);

		} finally {
			avRenderer.getAvTransportService().start();
		}
	}

	/**
	 * Only updates local state and the current item holder; the renderer gets the URI the next
	 * time play runs. Metadata that fails to parse is replaced by DIDLItem.NullItem.
	 */
	@Override
	public synchronized void setTrack(String newUri, String newMetadata) {
		this.uri = newUri;
		this.metadata = newMetadata;
		
		try {
            DIDLItem item = DIDLItem.fromDIDL(metadata);
            avRenderer.getCurrentItemHolder().setCurrentItem(item);
        } catch (Exception ignored) {
        	avRenderer.getCurrentItemHolder().setCurrentItem(DIDLItem.NullItem);
        }
		
		if (metadataListener != null)
			metadataListener.onMetadataChanged(uri, metadata);		
	}

	@Override
	public synchronized void setNextTrack(String newUri, String newMetadata) {
		nextUri = newUri;
		nextMetadata = newMetadata;

		// The values are always stored, but are sent to the renderer only when gapless is enabled and
		// supportsGapless is true.
		if (!gaplessEnabled || !avRenderer.supportsGapless()){
			return;
		}					

		// A null URI or metadata skips the conversion and sends the values raw. This is how
		// setNextTrack(null, null) clears the next slot.
		if (nextUri != null && nextMetadata != null) {

			DIDLItem item = null;
			try {
				item = DIDLItem.fromDIDL(nextMetadata);
			} catch (Exception e) {
				logger.warning("failed to create DIDL item: " + e);
				return;
			}

			// Only music items are queued; others return without sending anything.
			if (item.getUpnpClassId() != DIDLItem.ITEM_MUSIC) {
				return;
			}

			try {
				newMetadata = item.toDIDLAVTransportURI(nextUri, avRenderer.buildDidlLiteOptions());
			} catch (Exception e) {
				logger.warning("could not parse metadata: " + e);
				return;
			}
		} 

		logInfo(String.format("setNextAVTransportURI(%s, %s)", nextUri, newMetadata));
		try {
			avRenderer.getAvTransportService().setNextAVTransportUri(nextUri, newMetadata);
		} catch (ActionException e) {
			// A failed send is only logged, so the caller still sees the track queued locally.
			logger.warning("setNextAVTransportURI failed: " + e);
		}
	}
	
	/**
	 * Forwards changes from the current item holder into the synchronized updateTransportState, so
	 * events and transport commands are serialized on the controller.
	 */
	class TransportStateListener extends AbstractStateListener {
		@Override
		public void onTransportStateChanged(TransportState newState) {
			updateTransportState(newState);
		}
	}

	@Override
	public void seek(long position) throws ActionException {
		avRenderer.seek(position);		
	}
	
	@Override
	public void setVolume(int treble) {
		/**
		 * Not implemented in AvRenderer
		 */
		
	}

	@Override
	public void setBass(int bass) {
		/**
		* Not implemented in AvRenderer
		*/
	
	}
	
	/**
	 * Each message is prefixed with the renderer's friendly name, so logs from several renderers
	 * can be told apart.
	 */
	private void logInfo(String info){
		logger.info(String.format("%s: %s", avRenderer.getFriendlyName(), info));
	}
	
	private void logWarning(String info){
		logger.warning(String.format("%s: %s", avRenderer.getFriendlyName(), info));
	}
	
	public void setAvTransportEventing(boolean enabled){
		avRenderer.setAvTransportEventing(enabled);
	}
	
	public void setPollInterval(int milliSeconds){
		avRenderer.setPollInterval(milliSeconds);
	}	
	

}
