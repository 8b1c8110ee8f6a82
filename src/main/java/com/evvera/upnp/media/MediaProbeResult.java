/*
 * Fields of one ffprobe stream; absent numbers stay 0, duration -1.
 */
package com.evvera.upnp.media;

/**
 * One stream of a probed media.
 */
public class MediaProbeResult {
    public int index;
    public String codecType;
    public String codec;
    public String profile;
    public int width;
    public int height;
    public int sampleRate;
    public int channels;
    public double durationSec = -1;
}
