/*
 * Defines what a playback engine must provide to the OpenHome services. Commands for volume, mute,
 * transport and track selection flow in, and four listener interfaces carry pause, stop,
 * track-advance, volume, mute, position, length and metadata changes back out.
 */
package com.evvera.upnp.openhome;

import org.jupnp.model.action.ActionException;

/**
 * Player behind an OpenHome device; OpenHomeDevice.dispose calls release and the gapless setting is forwarded here.
 */
public interface OpenHomePlayer  {
    public interface PlaybackListener  {
        void onPausedChanged(boolean isPaused);
    	void onStoppedChanged(boolean isStopped);
    	void onTrackAdvance();
    }

    public interface VolumeListener {
        void onVolumeChanged(long volume);
    	void onMuteChanged(boolean value);
    }
    
    public interface PositionListener {
    	void onPlayingPositionChanged(long position);
    	void onPlayingLengthChanged(long playingLength);
    }

    public interface MetadataListener  {
        void onMetadataChanged(String uri, String metadata);
    }

    void release();
    long getVolumeLimit();
	long getVolume();
    void setVolume(long value) throws ActionException;
    boolean isMuted();
    void setMuted(boolean muted) throws ActionException;
    String getProtocolInfo();
	/**
	 * play may throw any Exception, while pause, stop and seek throw only ActionException.
	 */
	void play(boolean restart) throws Exception;
	void pause() throws ActionException;
	void stop() throws ActionException;
	void seek(long seconds) throws ActionException;
	/**
	 * setTrack sets the current track, and setNextTrack sets the one after it; both take a URI
	 * together with its metadata string.
	 */
	void setTrack(String uri, String metadata);
	void setNextTrack(String uri, String metadata);
	/**
	 * Listeners can only be added, since the interface has no removal methods.
	 */
	void addVolumeListener(VolumeListener volumeListener);
	void addPlaybackListener(PlaybackListener playbackListener);
	void addPositionListener(PositionListener positionListener);
	void addMetadataListener(MetadataListener metadataListener);
	void setGaplessEnabled(boolean enabled);
	boolean isGaplessSupported();
}
