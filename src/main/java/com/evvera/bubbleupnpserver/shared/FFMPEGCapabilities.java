package com.evvera.bubbleupnpserver.shared;

/**
 * Bit flags of what the installed ffmpeg can do, probed once at start. FFMPEG_DISABLED stands
 * alone: when transcoding is disabled, FFMPEG_FOUND and every other bit stay clear.
 */
public class FFMPEGCapabilities {
    public static final int FFMPEG_FOUND = 1;
    public static final int MP3_ENCODER = 1 << 1;
    public static final int VORBIS_ENCODER = 1 << 2;
    public static final int FLAC_ENCODER = 1 << 3;
    public static final int H264_ENCODER = 1 << 4;
    public static final int FDK_AAC_ENCODER = 1 << 5;
    public static final int MATROSKA_ENCODER = 1 << 6;
    public static final int MPEGTS_ENCODER = 1 << 7;
    public static final int EXPERIMENTAL_AAC_ENCODER = 1 << 8;
    public static final int MP3_ID3V2_OPTION = 1 << 9;
    public static final int FFMPEG_SEEKABLE_OPTION = 1 << 10;
    public static final int SUPPORTS_CODEC_OPTION = 1 << 11;
    public static final int SCALE_FILTER = 1 << 12;
    public static final int FFPROBE_FOUND = 1 << 13;
    public static final int FFMPEG_DISABLED = 1 << 14;
}
