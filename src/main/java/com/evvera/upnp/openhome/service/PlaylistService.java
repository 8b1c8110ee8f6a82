/*
 * Keeps an ordered list of at most TRACKS_MAX tracks for OpenHome control points and drives an
 * OpenHomePlayer through it. UPnP actions and the player's callbacks all lock the service
 * instance, so list changes, the current id and the queued id change together. Every change to the
 * list goes through tracksChanged, which rebuilds the evented id array, bumps the token and queues
 * the follower again. The transport state is set only from the player's callbacks, never by the
 * actions that ask it to pause, stop or play. load and save move the list to and from a playlist
 * file.
 */
package com.evvera.upnp.openhome.service;

import com.evvera.common.utils.NetworkUtils;
import com.evvera.upnp.core.LocalServiceManager;
import com.evvera.upnp.openhome.OpenHomePlayer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.LinnPlaylist;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jupnp.binding.annotations.UpnpAction;
import org.jupnp.binding.annotations.UpnpInputArgument;
import org.jupnp.binding.annotations.UpnpOutputArgument;
import org.jupnp.binding.annotations.UpnpService;
import org.jupnp.binding.annotations.UpnpServiceId;
import org.jupnp.binding.annotations.UpnpServiceType;
import org.jupnp.binding.annotations.UpnpStateVariable;
import org.jupnp.binding.annotations.UpnpStateVariables;
import org.jupnp.internal.compat.java.beans.PropertyChangeSupport;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.meta.LocalService;
import org.jupnp.model.types.ServiceType;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.jupnp.registry.Registry;

/**
 * OpenHome Playlist: the tracks a control point inserts, each with an id that never changes, and
 * the player that plays them in order. The track after the current one is always queued on the
 * player, which plays it at the end of the current one and reports the advance. Starting a track
 * can take the player many seconds, so it runs off the action, whose service lock must not be held
 * that long.
 */
@UpnpService(serviceId = @UpnpServiceId(namespace = "av-openhome-org", value = "Playlist"),
		serviceType = @UpnpServiceType(namespace = "av-openhome-org", value = "Playlist", version = 1),
		stringConvertibleTypes = Long.class)
@UpnpStateVariables({
		// Declared only to type action arguments; sendEvents false keeps them out of events.
		@UpnpStateVariable(name = "Uri", datatype = "string", sendEvents = false),
		@UpnpStateVariable(name = "Metadata", datatype = "string", sendEvents = false),
		@UpnpStateVariable(name = "IdList", datatype = "string", sendEvents = false),
		@UpnpStateVariable(name = "TrackList", datatype = "string", sendEvents = false),
		@UpnpStateVariable(name = "Index", datatype = "ui4", sendEvents = false),
		@UpnpStateVariable(name = "RelativeSeconds", datatype = "i4", sendEvents = false),
		@UpnpStateVariable(name = "AbsoluteSeconds", datatype = "ui4", sendEvents = false),
		@UpnpStateVariable(name = "Token", datatype = "ui4", sendEvents = false),
		@UpnpStateVariable(name = "Changed", datatype = "boolean", sendEvents = false) })
public class PlaylistService implements OpenHomePlayer.PlaybackListener {
	private static final Logger logger = Logger.getLogger(PlaylistService.class.getName());
	public static final int TRACKS_MAX = 1000;

	static class Track {
		final long id;
		final String uri;
		final String metadata;

		Track(long id, String uri, String metadata) {
			this.id = id;
			this.uri = uri;
			this.metadata = metadata;
		}
	}

	// Set only from player callbacks, to "Stopped", "Playing" or "Paused".
	@UpnpStateVariable private String transportState = "Stopped";
	@UpnpStateVariable private boolean repeat;
	@UpnpStateVariable private boolean shuffle;
	// Id of the current track, 0 for none; real ids start at 1, so 0 never names a track.
	@UpnpStateVariable(datatype = "ui4") private long id;
	@UpnpStateVariable(datatype = "ui4") private long tracksMax = TRACKS_MAX;
	@UpnpStateVariable private String protocolInfo;
	// Each track id as 4 bytes, big-endian; ids 1 and 3 give 00 00 00 01 00 00 00 03.
	@UpnpStateVariable(datatype = "bin.base64") private byte[] idArray = new byte[0];

	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);
	private final LocalServiceManager<PlaylistService> manager;
	private final OpenHomePlayer player;
	// One thread, so starts and resumes run one at a time in the order asked for.
	private final ExecutorService playExecutor = Executors.newSingleThreadExecutor();
	private final List<Track> tracks = new ArrayList<Track>();
	// Last id handed out; ids are never reused, even after deletes or deleteAll.
	private long lastId;
	// Bumped on each list change; idArrayChanged compares a client's copy against it.
	private long token;
	/**
	 * The track queued on the player, 0 for none.
	 */
	private long queuedId;

	public PlaylistService(LocalServiceManager<PlaylistService> manager, OpenHomePlayer player) {
		this.manager = manager;
		this.player = player;
		// A null protocol info is stored as an empty string.
		protocolInfo = player.getProtocolInfo() == null ? "" : player.getProtocolInfo();
		// From here on the player reports pauses, stops and track advances to this service.
		player.addPlaybackListener(this);
	}

	public PropertyChangeSupport getPropertyChangeSupport() {
		return propertyChangeSupport;
	}

	// Linear search; returns -1 when not found, which is also the result for id 0.
	private int indexOf(long trackId) {
		for (int i = 0; i < tracks.size(); i++) {
			if (tracks.get(i).id == trackId)
				return i;
		}
		return -1;
	}

	// Error 800 answers an action given an id not in the list.
	private Track track(long trackId) throws ActionException {
		int index = indexOf(trackId);
		if (index == -1)
			throw new ActionException(800, "Id not found: " + trackId);
		return tracks.get(index);
	}

	/**
	 * The track after the given index: the first one again with repeat on, else null.
	 */
	private Track following(int index) {
		// Example with three tracks: index 0 gives the second; index 2 gives the first with repeat
		// on, else null; index -1 gives the first, which lets next() start the list when nothing
		// is current.
		if (index + 1 < tracks.size())
			return tracks.get(index + 1);
		return repeat && !tracks.isEmpty() ? tracks.get(0) : null;
	}

	private void setId(long newId) {
		long old = id;
		id = newId;
		propertyChangeSupport.firePropertyChange("Id", old, newId);
	}

	private void setTransportState(String state) {
		String old = transportState;
		transportState = state;
		propertyChangeSupport.firePropertyChange("TransportState", old, state);
	}

	private void tracksChanged() {
		ByteBuffer buffer = ByteBuffer.allocate(4 * tracks.size());
		for (Track t : tracks)
			buffer.putInt((int) t.id);
		idArray = buffer.array();
		// The token changes on every call, even when the array content stays the same.
		token++;
		propertyChangeSupport.firePropertyChange("IdArray", null, idArray);
		// Queueing again here keeps the player's next track right after inserts, deletes or loads
		// next to the current track.
		queueFollowing();
	}

	/**
	 * Queues the track after the current one on the player, or clears the queue.
	 */
	private void queueFollowing() {
		// With no current track nothing is to follow, so any queued track gets cleared.
		Track next = id == 0 ? null : following(indexOf(id));
		// Nothing queued and nothing to queue: the player is left alone.
		if (next == null && queuedId == 0)
			return;
		// queuedId is set before the player call so onTrackAdvance can tell which track the player
		// moved to.
		queuedId = next == null ? 0 : next.id;
		player.setNextTrack(next == null ? null : next.uri, next == null ? null : next.metadata);
	}

	/**
	 * Makes the track current, then starts it from the beginning and only then queues the one after
	 * it, since starting a track clears the player's queue.
	 */
	private void play(Track t) {
		// Track and id are set at once under the caller's lock, so following actions see the new
		// current track before playback starts.
		player.setTrack(t.uri, t.metadata);
		setId(t.id);
		// Runs off the lock; a failed start is logged and the follower is still queued.
		playExecutor.execute(() -> {
			try {
				player.play(true);
			} catch (Exception e) {
				logger.warning(String.format("cannot play %s: %s", t.uri, e));
			}
			// Inside the lambda, this is the service, so queueing takes the same lock as the
			// actions.
			synchronized (this) {
				queueFollowing();
			}
		});
	}

	@Override
	public synchronized void onPausedChanged(boolean isPaused) {
		setTransportState(isPaused ? "Paused" : "Playing");
	}

	@Override
	public synchronized void onStoppedChanged(boolean isStopped) {
		setTransportState(isStopped ? "Stopped" : "Playing");
	}

	/**
	 * The player has made the queued track current.
	 */
	@Override
	public synchronized void onTrackAdvance() {
		// An advance with nothing queued, or to a track deleted meanwhile, is ignored.
		if (indexOf(queuedId) == -1)
			return;
		// Example: tracks 5, 6, 7 with 5 current and 6 queued; the advance makes 6 current and
		// queues 7.
		setId(queuedId);
		queuedId = 0;
		queueFollowing();
	}

	@UpnpAction
	public synchronized void play() throws ActionException {
		// When paused, playback resumes where it is instead of restarting the track.
		if ("Paused".equals(transportState)) {
			playExecutor.execute(() -> {
				try {
					player.play(false);
				} catch (Exception e) {
					logger.warning("cannot resume: " + e);
				}
			});
			return;
		}
		// Otherwise the current track restarts from the beginning, or the first track starts if
		// none is current; an empty list does nothing.
		if (indexOf(id) != -1)
			play(track(id));
		else if (!tracks.isEmpty())
			play(tracks.get(0));
	}

	@UpnpAction
	public void pause() throws ActionException {
		// Not synchronized: only the player is called, and the new state comes back through
		// onPausedChanged.
		player.pause();
	}

	@UpnpAction
	public void stop() throws ActionException {
		// The new state comes back through onStoppedChanged.
		player.stop();
	}

	@UpnpAction
	public synchronized void next() {
		// With no current track this starts the first track; at the end without repeat nothing
		// happens.
		Track t = following(indexOf(id));
		if (t != null)
			play(t);
	}

	@UpnpAction
	public synchronized void previous() {
		int index = indexOf(id);
		// No wrap-around: at the first track, or with none current, nothing happens, whatever
		// repeat is.
		if (index > 0)
			play(tracks.get(index - 1));
	}

	@UpnpAction
	public void setRepeat(@UpnpInputArgument(name = "Value", stateVariable = "Repeat") boolean value) {
		synchronized (this) {
			repeat = value;
			// Queued again because with repeat the last track's follower changes between the first
			// track and none.
			queueFollowing();
		}
		// Fired outside the lock; old and new always differ, so the event is always sent.
		propertyChangeSupport.firePropertyChange("Repeat", !value, value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Repeat"))
	public boolean repeat() {
		return repeat;
	}

	/**
	 * Kept and evented; tracks still play in their order.
	 */
	@UpnpAction
	public void setShuffle(@UpnpInputArgument(name = "Value", stateVariable = "Shuffle") boolean value) {
		shuffle = value;
		propertyChangeSupport.firePropertyChange("Shuffle", !value, value);
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Shuffle"))
	public boolean shuffle() {
		return shuffle;
	}

	@UpnpAction
	public void seekSecondAbsolute(@UpnpInputArgument(name = "Value", stateVariable = "AbsoluteSeconds") UnsignedIntegerFourBytes value) throws ActionException {
		player.seek(value.getValue());
	}

	/**
	 * Relative to the position the device's Time service reports.
	 */
	@UpnpAction
	public void seekSecondRelative(@UpnpInputArgument(name = "Value", stateVariable = "RelativeSeconds") int value) throws ActionException {
		LocalService<?> time = manager.getService().getDevice().findService(new ServiceType("av-openhome-org", "Time", 1));
		// Without a Time service on this device the offset counts from 0.
		long seconds = time == null ? 0 : ((TimeService) time.getManager().getImplementation()).getSeconds();
		// Clamped at 0: at 30 s, -45 seeks to 0 and +15 to 45.
		player.seek(Math.max(0, seconds + value));
	}

	@UpnpAction
	public synchronized void seekId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes value) throws ActionException {
		play(track(value.getValue()));
	}

	@UpnpAction
	public synchronized void seekIndex(@UpnpInputArgument(name = "Value", stateVariable = "Index") UnsignedIntegerFourBytes value) throws ActionException {
		// Index is 0-based; an index equal to or past the size gets error 802.
		if (value.getValue() >= tracks.size())
			throw new ActionException(802, "Index out of range: " + value);
		play(tracks.get(value.getValue().intValue()));
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TransportState"))
	public String transportState() {
		return transportState;
	}

	// Empty body: the output is read from the id field.
	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Id"))
	public void id() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Uri", stateVariable = "Uri", getterName = "getReadUri"),
			@UpnpOutputArgument(name = "Metadata", stateVariable = "Metadata", getterName = "getReadMetadata") })
	public synchronized void read(@UpnpInputArgument(name = "Id", stateVariable = "Id") UnsignedIntegerFourBytes trackId) throws ActionException {
		Track t = track(trackId.getValue());
		// Stored per thread so the output getters below return this call's track even while other
		// actions run read on other threads.
		readTrack.set(t);
	}

	private final ThreadLocal<Track> readTrack = new ThreadLocal<Track>();

	public String getReadUri() {
		return readTrack.get().uri;
	}

	public String getReadMetadata() {
		return readTrack.get().metadata;
	}

	/**
	 * The tracks of a space separated id list, in that order; unknown ids are left out.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "TrackList", stateVariable = "TrackList"))
	public synchronized String readList(@UpnpInputArgument(name = "IdList", stateVariable = "IdList") String idList) {
		StringBuilder sb = new StringBuilder("<TrackList>");
		// Ids are split on any run of whitespace; a blank list gives one empty token, skipped
		// below.
		for (String trackId : idList.trim().split("\\s+")) {
			int index = trackId.isEmpty() ? -1 : indexOf(Long.parseLong(trackId));
			if (index == -1)
				continue;
			Track t = tracks.get(index);
			// Uri and Metadata are XML-escaped, so the DIDL markup of the metadata is carried as
			// text inside its element. Example: "3 9 1" with 9 unknown lists track 3, then track
			// 1.
			sb.append(String.format("<Entry><Id>%d</Id><Uri>%s</Uri><Metadata>%s</Metadata></Entry>", t.id,
					StringEscapeUtils.escapeXml(t.uri), StringEscapeUtils.escapeXml(t.metadata)));
		}
		return sb.append("</TrackList>").toString();
	}

	/**
	 * Inserts after the track with id afterId, or first for 0.
	 */
	@UpnpAction(out = @UpnpOutputArgument(name = "NewId", stateVariable = "Id"))
	public synchronized UnsignedIntegerFourBytes insert(@UpnpInputArgument(name = "AfterId", stateVariable = "Id") UnsignedIntegerFourBytes afterId,
			@UpnpInputArgument(name = "Uri", stateVariable = "Uri") String uri,
			@UpnpInputArgument(name = "Metadata", stateVariable = "Metadata") String metadata) throws ActionException {
		// indexOf gives -1 for an unknown afterId, which turns into 0 here; the check below tells
		// that apart from afterId 0.
		int index = afterId.getValue() == 0 ? 0 : indexOf(afterId.getValue()) + 1;
		if (index == 0 && afterId.getValue() != 0)
			throw new ActionException(800, "Id not found: " + afterId);
		// Checked after the id so an unknown afterId reports 800 even when the list is full.
		if (tracks.size() >= TRACKS_MAX)
			throw new ActionException(801, "Playlist full");
		Track t = new Track(++lastId, uri, metadata);
		// Example: tracks 4 and 7, inserting after 4, gives 4, new, 7.
		tracks.add(index, t);
		tracksChanged();
		return new UnsignedIntegerFourBytes(t.id);
	}

	/**
	 * Deleting the current track stops it; no track is current then.
	 */
	@UpnpAction
	public synchronized void deleteId(@UpnpInputArgument(name = "Value", stateVariable = "Id") UnsignedIntegerFourBytes value) throws ActionException {
		Track t = track(value.getValue());
		// The current id is cleared before removal so tracksChanged finds no current track and
		// clears the player's queued track.
		if (t.id == id) {
			setId(0);
			player.stop();
		}
		tracks.remove(t);
		tracksChanged();
	}

	@UpnpAction
	public synchronized void deleteAll() throws ActionException {
		tracks.clear();
		// The player is stopped only when a track was current.
		if (id != 0) {
			setId(0);
			player.stop();
		}
		tracksChanged();
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "TracksMax"))
	public void tracksMax() {
	}

	@UpnpAction(out = {
			@UpnpOutputArgument(name = "Token", stateVariable = "Token", getterName = "getToken"),
			@UpnpOutputArgument(name = "Array", stateVariable = "IdArray", getterName = "getIdArray") })
	public void idArray() {
	}

	// Getters named by the idArray action's outputs; locked so token and array come from the same
	// list state.
	public synchronized UnsignedIntegerFourBytes getToken() {
		return new UnsignedIntegerFourBytes(token);
	}

	public synchronized byte[] getIdArray() {
		return idArray;
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "Changed"))
	public synchronized boolean idArrayChanged(@UpnpInputArgument(name = "Token", stateVariable = "Token") UnsignedIntegerFourBytes value) {
		// True when the client's token is not the current one, so any change since that client
		// read the array answers true.
		return value.getValue() != token;
	}

	@UpnpAction(out = @UpnpOutputArgument(name = "Value", stateVariable = "ProtocolInfo"))
	public String protocolInfo() {
		return protocolInfo;
	}

	/**
	 * Loads the tracks of a saved playlist file, with each track's media server host brought up to
	 * date from the registry. A missing file loads nothing.
	 */
	public synchronized boolean load(String path, Registry registry) {
		try {
			LinnPlaylist playlist = new LinnPlaylist(NetworkUtils.readFile(new File(path)));
			for (DIDLItem item : playlist.getItems()) {
				item.replaceIpAddress(registry);
				// Tracks are appended after those already present, each with a new id; the URI is
				// the item's first URI.
				tracks.add(new Track(++lastId, item.getFirstURI(), item.toDIDL(null)));
			}
			// One tracksChanged after all items, so the event and token change once per load.
			tracksChanged();
			return true;
		} catch (FileNotFoundException e) {
			// A missing file is not logged; other failures are.
			return false;
		} catch (Exception e) {
			logger.warning(String.format("cannot load playlist %s: %s", path, e));
			return false;
		}
	}

	public synchronized boolean save(String path) {
		try {
			List<DIDLItem> items = new ArrayList<DIDLItem>();
			// Only the metadata of each track is written; load takes each track's URI back from
			// its item's first URI.
			for (Track t : tracks)
				items.add(DIDLItem.fromDIDL(t.metadata));
			NetworkUtils.writeFile(path, new LinnPlaylist(items).serialize());
			return true;
		} catch (Exception e) {
			logger.warning(String.format("cannot save playlist %s: %s", path, e));
			return false;
		}
	}
}
