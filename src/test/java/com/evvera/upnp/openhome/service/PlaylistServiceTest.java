/*
 * Tests PlaylistService against a RecordingPlayer that only logs the player calls it receives,
 * covering id order, IdArray encoding, tokens, error codes, ReadList, deleting the track being
 * played, and loading a missing file. Each test gets a new player and playlist, since JUnit
 * creates a new instance for every test method.
 */
package com.evvera.upnp.openhome.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UnsignedIntegerFourBytes;
import org.junit.Test;

import com.evvera.upnp.openhome.OpenHomePlayer;

public class PlaylistServiceTest {
    /**
     * Records the calls the playlist makes; plays nothing.
     */
    static class RecordingPlayer implements OpenHomePlayer {
        /**
         * Synchronized because the playlist can call the player from another thread; the second
         * test polls for a call that arrives later.
         */
        final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        public void release() {}
        public long getVolumeLimit() { return 100; }
        public long getVolume() { return 0; }
        public void setVolume(long value) {}
        public boolean isMuted() { return false; }
        public void setMuted(boolean muted) {}
        public String getProtocolInfo() { return "http-get:*:audio/mpeg:*"; }
        public void play(boolean restart) { calls.add("play " + restart); }
        public void pause() { calls.add("pause"); }
        public void stop() { calls.add("stop"); }
        public void seek(long offset) {}
        public void setTrack(String uri, String metadata) { calls.add("setTrack " + uri); }
        public void setNextTrack(String uri, String metadata) { calls.add("setNextTrack " + uri); }
        public void addVolumeListener(VolumeListener volumeListener) {}
        public void addPlaybackListener(PlaybackListener playbackListener) {}
        public void addPositionListener(PositionListener positionListener) {}
        public void addMetadataListener(MetadataListener metadataListener) {}
        public void setGaplessEnabled(boolean enabled) {}
        public boolean isGaplessSupported() { return false; }
    }

    final RecordingPlayer player = new RecordingPlayer();
    final PlaylistService playlist = new PlaylistService(null, player);

    /**
     * Inserts with empty metadata and unwraps the new id.
     */
    long insert(long afterId, String uri) throws ActionException {
        return playlist.insert(new UnsignedIntegerFourBytes(afterId), uri, "").getValue();
    }

    @Test
    public void insertsAfterAnIdAndEncodesTheIdArray() throws Exception {
        // Trace: a after 0 gives [a]; c after a gives [a, c]; b after a gives [a, b, c]; first
        // after 0 gives [first, a, b, c].
        long a = insert(0, "a");
        long c = insert(a, "c");
        long b = insert(a, "b");
        long first = insert(0, "first");
        long token = playlist.getToken().getValue();
        // Each id is four bytes, most significant first; only the low byte is written, so the ids
        // must stay below 256.
        assertArrayEquals(new byte[] { 0, 0, 0, (byte) first, 0, 0, 0, (byte) a, 0, 0, 0, (byte) b, 0, 0, 0, (byte) c }, playlist.getIdArray());
        assertFalse(playlist.idArrayChanged(new UnsignedIntegerFourBytes(token)));
        try {
            // 99 is not in the list, so the insert fails with error 800, and the unchanged token
            // shows nothing was altered.
            insert(99, "x");
            fail();
        } catch (ActionException e) {
            assertEquals(800, e.getErrorCode());
        }
        assertEquals(token, playlist.getToken().getValue().longValue());
        // ReadList skips the unknown id 99 and returns entries for a and c in the order asked.
        assertTrue(playlist.readList(a + " 99 " + c).matches("<TrackList><Entry><Id>" + a + "</Id><Uri>a</Uri>.*<Id>" + c + "</Id><Uri>c</Uri>.*"));
    }

    @Test
    public void deletingTheCurrentTrackStopsItAndQueuesNothing() throws Exception {
        long a = insert(0, "a");
        long b = insert(a, "b");
        // Seeking to a sets and plays it, then queues b as the next track; polling allows up to
        // 500 × 10 ms = 5 s for that last call.
        playlist.seekId(new UnsignedIntegerFourBytes(a));
        for (int i = 0; i < 500 && !player.calls.contains("setNextTrack b"); i++)
            Thread.sleep(10);
        assertEquals(List.of("setTrack a", "play true", "setNextTrack b"), player.calls.subList(player.calls.indexOf("setTrack a"), player.calls.size()));

        player.calls.clear();
        // Deleting the track being played stops it and clears the next track with null, leaving
        // only b.
        playlist.deleteId(new UnsignedIntegerFourBytes(a));
        assertEquals(List.of("stop", "setNextTrack null"), player.calls);
        assertArrayEquals(new byte[] { 0, 0, 0, (byte) b }, playlist.getIdArray());
    }

    @Test
    public void aMissingPlaylistFileLoadsNothing() {
        // A missing file makes load return false and leaves the playlist empty.
        assertFalse(playlist.load("/nonexistent/renderer.dpl", null));
        assertEquals(0, playlist.getIdArray().length);
    }
}
