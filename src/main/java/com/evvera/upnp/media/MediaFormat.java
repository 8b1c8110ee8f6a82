package com.evvera.upnp.media;

/**
 * The container of a probed media.
 */
public class MediaFormat {
    public String formatName;
    public int bitrate;
    public double durationSec = -1;
}
