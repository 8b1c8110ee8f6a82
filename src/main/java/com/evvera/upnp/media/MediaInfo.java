/*
 * Keeps what is known of one media input: its URL, the raw ffprobe JSON, whether it can be seeked,
 * the container and the list of streams. The parsing constructor fills the container first and
 * then the streams, so a stream can fall back to the container's duration; the PCM constructor
 * builds one audio stream with no container data. The stream queries filter the list by codec type
 * on every call and pick a track by its position among streams of that type.
 */
package com.evvera.upnp.media;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * What ffprobe tells of a media: its container and its streams.
 */
public class MediaInfo {
    private final String inputUrl;
    private final String ffprobeBody;
    /**
     * Null when seekability is unknown, as the PCM constructor leaves it.
     */
    private final Boolean seekable;
    private final MediaFormat format = new MediaFormat();
    private final List<MediaProbeResult> streams = new ArrayList<MediaProbeResult>();

    /**
     * Reads the output of ffprobe -show_format -show_streams -print_format json. A stream without
     * a duration of its own gets the container's.
     */
    public MediaInfo(String inputUrl, String ffprobeJson, Boolean seekable) throws IOException {
        this.inputUrl = inputUrl;
        this.ffprobeBody = ffprobeJson;
        this.seekable = seekable;
        try {
            // Any JSON error while reading, including a stream entry that is not an object,
            // becomes an IOException carrying only the message.
            JSONObject json = new JSONObject(ffprobeJson);
            JSONObject jsonFormat = json.optJSONObject("format");
            if (jsonFormat != null) {
                // A missing key gives null for text, 0 for bit_rate and -1 for an unknown
                // duration.
                format.formatName = jsonFormat.optString("format_name", null);
                format.bitrate = jsonFormat.optInt("bit_rate");
                format.durationSec = jsonFormat.optDouble("duration", -1);
            }
            JSONArray jsonStreams = json.optJSONArray("streams");
            // A missing streams array leaves the list empty instead of failing.
            for (int i = 0; jsonStreams != null && i < jsonStreams.length(); i++) {
                JSONObject jsonStream = jsonStreams.getJSONObject(i);
                MediaProbeResult stream = new MediaProbeResult();
                // Without an index of its own, a stream takes its position in the array.
                stream.index = jsonStream.optInt("index", i);
                stream.codecType = jsonStream.optString("codec_type", null);
                stream.codec = jsonStream.optString("codec_name", null);
                stream.profile = jsonStream.optString("profile", null);
                stream.width = jsonStream.optInt("width");
                stream.height = jsonStream.optInt("height");
                stream.sampleRate = jsonStream.optInt("sample_rate");
                stream.channels = jsonStream.optInt("channels");
                // Example: a container duration of 12.5 and a stream without one gives the stream
                // 12.5; if the container has none either, the stream keeps -1.
                stream.durationSec = jsonStream.optDouble("duration", format.durationSec);
                streams.add(stream);
            }
        } catch (JSONException e) {
            throw new IOException("cannot parse ffprobe output: " + e.getMessage());
        }
    }

    /**
     * Raw 16-bit PCM of the given rate and channels, which needs no probe.
     */
    public MediaInfo(String inputUrl, int sampleRate, int channels) {
        // No container is known here: formatName stays null and durationSec -1.
        this.inputUrl = inputUrl;
        this.ffprobeBody = null;
        this.seekable = null;
        MediaProbeResult audio = new MediaProbeResult();
        audio.codecType = "audio";
        audio.codec = "L16";
        audio.sampleRate = sampleRate;
        audio.channels = channels;
        streams.add(audio);
    }

    public String getInputUrl() {
        return inputUrl;
    }

    public String getFfprobeBody() {
        return ffprobeBody;
    }

    public Boolean getSeekable() {
        return seekable;
    }

    public MediaFormat getFormat() {
        return format;
    }

    /**
     * Builds a new list on each call; a stream whose codecType is null matches no type.
     */
    private List<MediaProbeResult> streams(String codecType) {
        List<MediaProbeResult> result = new ArrayList<MediaProbeResult>();
        for (MediaProbeResult stream : streams) {
            if (codecType.equals(stream.codecType))
                result.add(stream);
        }
        return result;
    }

    /**
     * Example: a media with one video stream and no audio has AV tracks but is not audio-only.
     */
    public boolean hasAVTracks() {
        return !streams("audio").isEmpty() || !streams("video").isEmpty();
    }

    public boolean isAudioOnly() {
        return streams("video").isEmpty() && !streams("audio").isEmpty();
    }

    public MediaProbeResult getMainAudioTrack() {
        return getAudioTrack(null);
    }

    public MediaProbeResult getAudioStream() {
        return getAudioTrack(null);
    }

    public MediaProbeResult getAudioTrack(Integer position) {
        return track(streams("audio"), position);
    }

    public MediaProbeResult getVideoTrack(Integer position) {
        return track(streams("video"), position);
    }

    public List<MediaProbeResult> getSubtitleStreams() {
        return streams("subtitle");
    }

    /**
     * Position counts among tracks of one type, not ffprobe's index. With two audio tracks,
     * position 1 gives the second, while null, -1 or 5 all give the first; no tracks gives null.
     */
    private static MediaProbeResult track(List<MediaProbeResult> tracks, Integer position) {
        if (tracks.isEmpty())
            return null;
        if (position == null || position < 0 || position >= tracks.size())
            return tracks.get(0);
        return tracks.get(position);
    }
}
