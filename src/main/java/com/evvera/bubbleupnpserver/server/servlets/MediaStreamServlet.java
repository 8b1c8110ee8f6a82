/*
 * Streams a remote media URL to the client, either through an ffmpeg process whose stdout is
 * written into the response or by redirecting to the URL itself. doGet probes the URL through a
 * cache, and streamWithFfmpeg asks buildFfmpegArgs for a command line. That builder takes one of
 * two paths: an audio-only path that converts to 16-bit WAV with a computed length and range
 * support, or a video path that remuxes or transcodes into Matroska, or WebM when webmMode is 1. A
 * null argument list means ffmpeg is not used, and doGet then redirects unless an error response
 * was already committed. The static webmMode is shared by every request.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.Arithmetic;
import com.evvera.common.utils.BitFlags;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.upnp.media.MediaFormat;
import com.evvera.upnp.media.MediaInfo;
import com.evvera.upnp.media.MediaProbeResult;
import com.evvera.upnp.media.UrlUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.server.Response;

public class MediaStreamServlet extends HttpServlet {

    private final static Logger	logger = Logger.getLogger(TranscodeStreamServlet.class.getName());

    /**
     * Audio codecs sent as they are: audio-only inputs in one of these are redirected, and mono or
     * stereo tracks in video inputs are copied.
     */
    final static List<String> audioCodecs = Arrays.asList(
        "mp3",
        "aac",
        "vorbis");

    /**
     * Any extension outside this list makes the video path run ffmpeg even when every track is
     * copied.
     */
    final static List<String> containerExtensions = Arrays.asList(
        "mkv",
        "webm",
        "mp4",
        "m4v"
    );

    /**
     * Video codecs that may be stream-copied when an H.264 encoder is available.
     */
    final static List<String> videoCodecs = Arrays.asList(
        "h264",
        "vp8"
    );

    /**
     * 0 selects Matroska output with libx264 and the copy rules, 1 selects WebM with libvpx and
     * Vorbis; it is private and nothing in this class assigns it.
     */
    private static int webmMode = 0;

    @Override
    public void doGet(HttpServletRequest request,
                         HttpServletResponse resp) throws IOException {
        final String url = request.getParameter("url");
        final String ext = request.getParameter("ext");

        if (url == null || ext == null) {
            ServletUtils.sendNotFound(resp, "missing parameter");
            return;
        }

        String inputUrl = UrlUtils.decodeUrlParam(url);
        logger.info("input URL: " + inputUrl);


        MediaInfo mediaInfo = null;

        try {
            // The handled-or-not result decides the outcome: true means the response is done,
            // while false or an IOException from probing or ffmpeg falls through to the redirect
            // below.
            mediaInfo = MediaProbe.probeCached(inputUrl);

            if (streamWithFfmpeg(request, resp, mediaInfo, ext)) {
                return;
            }

        } catch (IOException e) {
            logger.warning(String.format("ffprobe or ffmpeg failed, redirecting as fallback: %s: %s", inputUrl, e));
        }

        logger.info(String.format("redirecting to %s", inputUrl));
        resp.sendRedirect(inputUrl);
        return;
    }

    private boolean streamWithFfmpeg(HttpServletRequest request, HttpServletResponse resp, MediaInfo mediaInfo, String ext) throws IOException {
        // Inputs without audio or video tracks are redirected rather than run through ffmpeg.
        if (!mediaInfo.hasAVTracks()) {
            logger.warning("stream does not contain AV tracks");
            return false;
        }

        MediaFormat format = mediaInfo.getFormat();

        logger.info("input format: " + format.formatName);

        List<String> ffmpegArgs = buildFfmpegArgs(request, resp, mediaInfo, ext);
        if (ffmpegArgs == null) {
            // Null means either no conversion is needed or a 416 was already sent; returning
            // isCommitted keeps doGet from redirecting after sendError.
            return resp.isCommitted();
        }

        resp.setHeader("Connection", "close");
        resp.setHeader("Cache-Control", "no-cache");

        // HEAD gets the content type, length and range headers set while building arguments, but
        // ffmpeg is not started.
        if ("HEAD".equals(request.getMethod())) {
            return true;
        }

        // -seekable is added only when the ffmpeg capabilities include it and the probe knew the
        // answer; it is prepended, so it sits before -i as an input option.
        if (BitFlags.hasFlag(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)) {
            if (mediaInfo.getSeekable() != null) {
                ffmpegArgs.addAll(0, Arrays.asList("-seekable", mediaInfo.getSeekable() ? "1" : "0"));
            }
        }

        // Prepended last, so the final command reads "ffmpeg -async 1 [-seekable N] ... -".
        ffmpegArgs.addAll(0, Arrays.asList("ffmpeg", "-async", "1"));
        // "-" sends ffmpeg output to stdout, which runFfmpeg copies into the response stream.
        ffmpegArgs.add("-");

        try {
            // allowSleep sits in finally, so the sleep block is lifted even when ffmpeg fails or
            // the client disconnects.
            ServletUtils.preventSleep();
            MediaProbe.runFfmpeg(ffmpegArgs, resp.getOutputStream());
        } finally {
            ServletUtils.allowSleep();
        }
        return true;
    }

    private List<String> buildFfmpegArgs(HttpServletRequest request, HttpServletResponse resp, MediaInfo mediaInfo, String ext) throws IOException {
        if (mediaInfo.isAudioOnly()) {
            return buildWavArgs(request, resp, mediaInfo);
        }

        return buildVideoArgs(request, resp, mediaInfo, ext);
    }

    private List<String> buildWavArgs(HttpServletRequest request, HttpServletResponse resp, MediaInfo mediaInfo) throws IOException {
        List<String> args = new ArrayList<String>();

        MediaProbeResult audioTrack = mediaInfo.getMainAudioTrack();

        // Directly playable codecs return null, which leads to a redirect to the source.
        if (audioCodecs.contains(audioTrack.codec)) {
            return null;
        }

        // Raw PCM has no header, so format, rate and channel count must come before -i.
        if ("L16".equals(audioTrack.codec)) {// raw 16-bit big-endian PCM input
            args.addAll(Arrays.asList(
                    "-f", "s16be",
                    "-ar", String.valueOf(audioTrack.sampleRate),
                    "-ac", String.valueOf(audioTrack.channels)
            ));
        }

        args.addAll(Arrays.asList("-i", mediaInfo.getInputUrl()));

        resp.setContentType("audio/wav");
        int outSampleRate = 44100;
        int outChannels = 2;

        // The nonzero check matters because 0 % 48000 is 0; 48000, 96000 and 192000 map to 48000,
        // while every other rate, including an unknown 0, maps to 44100.
        if (audioTrack.sampleRate != 0 && audioTrack.sampleRate % 48000 == 0) {
            outSampleRate = 48000;
        }

        // 16-bit stereo: 44100*2*2 = 176400 bytes per second, or 48000*2*2 = 192000.
        int bytesPerSec = Arithmetic.multiplyAll(outSampleRate, outChannels, 2);


        if (audioTrack.durationSec > 0) {
            // The length is the 44-byte WAV header plus the PCM size; for example, 60 s at 44.1
            // kHz gives 44 + 10584000 = 10584044.
            long contentLength = 44 + (long) (bytesPerSec * audioTrack.durationSec);
            long seekPos = 0;

            String rangeHdr = request.getHeader("Range");
            if (rangeHdr != null) {
                logger.info("Range request: " + rangeHdr);
                Matcher m = Pattern.compile(
                        "^bytes=(\\d+)-").matcher(rangeHdr); // only "bytes=N-" ranges are supported
                // Only open-ended "bytes=N-" ranges match; suffix or multi-range forms get 416.
                if (!m.find() || m.groupCount() != 1) {
                    logger.warning("cannot handle range request: " + rangeHdr);
                    resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return null;
                }
                try {
                    // Digit strings too large for a long throw here and also get 416.
                    seekPos = Long.parseLong(m.group(1));
                } catch (NumberFormatException e) {
                    resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return null;
                }
            }

            // "bytes=0-" is served as a full 200 response without Content-Range.
            if (seekPos > 0) {
                // Offsets inside the 44-byte header are refused because only bytes after the
                // header map to a playback time.
                if (seekPos  < 44) {
                    logger.warning("cannot handle range request: " + rangeHdr);
                    resp.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
                    return null;
                }

                resp.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT);
                // Example: seekPos 176444 with length 10584044 sends "bytes
                // 176444-10584043/10584044" and seeks ffmpeg to (176444-44)/176400 s = 1000 ms.
                resp.setHeader("Content-Range", String.format(Locale.US, "bytes %d-%d/%d", seekPos, contentLength - 1, contentLength));

                // skip header for ffmpeg, pretend it has been sent
                args.addAll(0, Arrays.asList("-ss", MediaProbe.formatSeconds(
                        Arithmetic.durationMillis(seekPos - 44, bytesPerSec))));
            }
            // Jetty's Response takes a long length, so files over the int range still get
            // Content-Length; the value is the total minus the start offset.
            if (resp instanceof Response) {
                long resourceLength = contentLength - seekPos;
                logger.info("WAV contentLength: " + resourceLength);
                ((Response) resp).setLongContentLength(resourceLength);
            } else {
                // remove Content-Length header !
                resp.setContentLength(-1);
            }
            resp.setHeader("Accept-Ranges", "bytes");
        } else {
            // With unknown duration there is no Content-Length and no Accept-Ranges, so the client
            // cannot seek by bytes.
            resp.setContentLength(-1);
        }


        // no metadata and no encoder tag: the header stays at 44 bytes
        args.addAll(Arrays.asList(
                "-map_metadata", "-1", "-fflags", "+bitexact",
                "-f", "wav",
                "-ar", String.valueOf(outSampleRate),
                "-ac", String.valueOf(outChannels),
                "-sample_fmt", "s16"
        ));

        return args;
    }

    private List<String> buildVideoArgs(HttpServletRequest request, HttpServletResponse resp, MediaInfo mediaInfo, String ext) {
        logger.info("video extension: " + ext);

        // Taller sources are scaled to 720 lines and capped at the veryfast x264 preset.
        final int MAX_RES_H = 720;

        MediaFormat fmt = mediaInfo.getFormat();
        // Container bitrate in kbit/s, truncated by integer division.
        int videoBitrateKbps = fmt.bitrate / 1000;

        logger.info(String.format(Locale.ROOT, "video bitrate: %d Kbps", videoBitrateKbps));

        List<String> args =  new ArrayList<String>();

        // reencode means ffmpeg must run; if it is still false at the end, null is returned and
        // the client is redirected.
        boolean reencode = !containerExtensions.contains(ext);

        Integer videoTrackPos = NetworkUtils.parseIntSafe(request.getParameter("videoTrackPos"));

        // Missing, unparseable or negative positions fall back to the first track.
        if (videoTrackPos == null || videoTrackPos < 0) {
            videoTrackPos = 0;
        }
        MediaProbeResult videoTrack = mediaInfo.getVideoTrack(videoTrackPos);

        int outputStreamPos = 0;
        if (videoTrack != null) {
            if (!reencode) {
               // A redirect cannot pick a non-first track, so selecting one forces ffmpeg.
               reencode = videoTrackPos > 0;
           }

            // "-map 0:index" selects the input stream, and "-c:N" takes the "copy" or encoder name
            // appended right after it, so the two must stay adjacent.
            args.addAll(Arrays.asList(
                    "-map",  String.format(Locale.ROOT, "0:%d", videoTrack.index),
                    String.format(Locale.ROOT, "-c:%d", outputStreamPos)
            ));

            logger.info("video codec: " + videoTrack.codec);
            logger.info(String.format(Locale.ROOT, "video size: %dx%d", videoTrack.width, videoTrack.height));

            Integer maxVideoKbits = NetworkUtils.parseIntSafe(request.getParameter("maxVideoKbits"));
            if (maxVideoKbits == null) {
                // Default video bitrate target is 10000 kbit/s.
                maxVideoKbits = 10000;
            }

            boolean hasH264Encoder = BitFlags.hasFlag(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.H264_ENCODER);

            int outputHeight;
            boolean canCopyVideo = false;

            // In WebM mode canCopyVideo stays false here, so the video is always re-encoded with
            // libvpx.
            if (webmMode == 0) {
                // without an H.264 encoder the video stream is always copied
                canCopyVideo = !hasH264Encoder;

                if (!canCopyVideo) {
                    canCopyVideo = videoCodecs.contains(videoTrack.codec);

                    // Boolean.valueOf gives false for a missing parameter or any text other than
                    // "true" (ignoring case).
                    boolean enforceMaxVideoKbits = Boolean.valueOf(request.getParameter("enforceMaxVideoKbits"));
                    if (canCopyVideo && enforceMaxVideoKbits) {
                        if (videoBitrateKbps > maxVideoKbits) {
                            logger.info(String.format(Locale.ROOT, "enforcing max bitrate on supported video: (%d > %d)", videoBitrateKbps, maxVideoKbits));
                            canCopyVideo = false;
                        }
                    }
                }
            }
            if (canCopyVideo) {
                // The test matches profiles such as "High 10" or "High 4:2:2" through the trailing
                // space; a plain "High" profile can still be copied.
                if (videoTrack.profile != null && videoTrack.profile.startsWith("High ")) {
                    logger.info(String.format("force transcoding unsupported %s profile to High", videoTrack.profile));
                    canCopyVideo = false;
                }
            }

            if (canCopyVideo) {
                args.add("copy");
            } else {
                reencode = true;
                int outputWidth = videoTrack.width;
                outputHeight = videoTrack.height;

                if (webmMode == 0) {
                    String x264preset = request.getParameter("x264preset");
                    if (x264preset == null || x264preset.equals("default")) {
                        x264preset = Main.getInstance().getOptions().getX264Preset();
                    }

                    // A configured preset that compares above "veryfast" is replaced for sources
                    // taller than 720 lines.
                    if (outputHeight > MAX_RES_H && Options.compareX264Presets(x264preset, "veryfast") > 0) {
                        logger.info("using a lower preset than configuration");
                        x264preset = "veryfast";
                    }

                    args.addAll(Arrays.asList("libx264", "-preset", x264preset));
                } else {
                    args.addAll(Arrays.asList("libvpx", "-crf", "10", "-cpu-used", "8"));
                }


                // The bitrate target equals maxVideoKbits, for example "-b:v 10000k".
                args.addAll(Arrays.asList("-b:v", String.format(Locale.ROOT, "%dk", maxVideoKbits)));

                if (outputHeight > MAX_RES_H) {
                    // The width comes from the aspect ratio and is truncated to even: 1920x1080
                    // becomes 1280x720 (720*16/9 = 1280).
                    args.addAll(Arrays.asList("-vf", String.format(Locale.ROOT, "scale=trunc(oh*a/2)*2:%d", MAX_RES_H)));
                } else {
                    // round the output size up to even dimensions
                    video_height:
                    {
                        // Odd dimensions are rounded up one at a time, so 853x481 becomes 854x482;
                        // the scale filter is added only if something changed.
                        while (true) {
                            if (!(outputWidth % 2 == 0)) {
                                outputWidth++;
                                continue;
                            }
                            if (!(outputHeight % 2 == 0)) {
                                outputHeight++;
                                continue;
                            }
                            break video_height;
                        }
                    }

                    if (outputWidth != videoTrack.width || outputHeight != videoTrack.height) {
                        args.addAll(Arrays.asList("-vf", String.format(Locale.ROOT, "scale=%dx%d", outputWidth, outputHeight)));
                    }
                }
            }

            // The audio stream, if any, becomes output index 1 after a video stream, or index 0
            // otherwise.
            outputStreamPos++;
        }

        Integer audioTrackPos = NetworkUtils.parseIntSafe(request.getParameter("audioTrackPos"));

        if (audioTrackPos == null || audioTrackPos < 0) {
            audioTrackPos = 0;
        }

        MediaProbeResult audioTrack = mediaInfo.getAudioTrack(audioTrackPos);

        if (audioTrack != null) {

            if (!reencode) {
                reencode = audioTrackPos > 0;
            }

            String audioCodec = audioTrack.codec;
            logger.info("video audio codec: " + audioCodec);
            logger.info("video audio channels: " + audioTrack.channels);

            args.addAll(Arrays.asList(
                    "-map",  String.format(Locale.ROOT, "0:%d", audioTrack.index),
                    String.format(Locale.ROOT, "-c:%d", outputStreamPos)
            ));

            String vorbisEncoder = "libvorbis";

            // The MP3 encoder option may be null, in which case the AAC encoder becomes the
            // default.
            String mp3Encoder = Main.getInstance().getOptions().getMP3Encoder();

            String aacEncoder = Main.getInstance().getOptions().getAACEncoder();

            boolean transcodeAudioForWebM = webmMode == 1;
            boolean transcodeAudio = true;
            String audioEncoder = transcodeAudioForWebM ? vorbisEncoder : mp3Encoder;

            if (audioEncoder == null) {
                audioEncoder = aacEncoder;
            }

            if (!transcodeAudioForWebM) {
                boolean preserveMultichannelAudio = Boolean.valueOf(request.getParameter("preserveMultichannelAudio"));

                // Multichannel AAC is copied only when preservation is requested; preserving any
                // other codec re-encodes with the AAC encoder if one exists, and every other
                // multichannel track uses the default encoder.
                if (audioTrack.channels > 2) {
                    logger.warning(String.format(Locale.ROOT, "video audio codec: %d channels", audioTrack.channels));
                    if (preserveMultichannelAudio) {

                        if ("aac".equals(audioCodec)) {
                            logger.info("preserving multichannel audio (not transcoding, already aac)");
                            transcodeAudio = false;
                        } else {
                            if (aacEncoder == null) {
                                logger.info("converting multichannel audio to stereo (no aac encoder available)");
                            } else {
                                logger.info("preserving multichannel audio (transcode to aac)");

                                audioEncoder = aacEncoder;
                            }
                        }
                    } else {
                        logger.info("converting multichannel audio to stereo (forced by configuration)");
                    }
                } else {
                    // Mono and stereo tracks are copied when their codec is in audioCodecs and
                    // transcoded otherwise.
                    transcodeAudio = !audioCodecs.contains(audioCodec);
                }
            }

            // When both encoder options are null, audioEncoder stays null and the audio is copied.
            if (audioEncoder != null && transcodeAudio) {
                reencode = true;
                args.add(audioEncoder);

                if (audioEncoder.equals(mp3Encoder) ||
                        audioEncoder.equals(vorbisEncoder)) {
                        // MP3 and Vorbis output is downmixed to 2 channels at 320 kbit/s.
                        args.addAll(Arrays.asList(String.format(Locale.ROOT, "-ac:%d", outputStreamPos), "2"));
                    args.addAll(Arrays.asList(String.format(Locale.ROOT, "-b:%d", outputStreamPos), String.format(Locale.ROOT, "%dk", 320)));

                } else if (audioEncoder.equals(aacEncoder)) {
                    int aacBitrateKbits;

                    if (audioTrack.channels > 2) {
                        // AAC keeps the channel count, at 768 kbit/s above two channels and 320
                        // kbit/s otherwise; "-strict -2" lets ffmpeg use experimental encoders.
                        aacBitrateKbits = 768;
                    } else {
                        aacBitrateKbits = 320;
                    }

                    args.addAll(Arrays.asList("-strict", "-2",
                            String.format(Locale.ROOT, "-b:%d", outputStreamPos), String.format(Locale.ROOT, "%dk", aacBitrateKbits)));

                }

            } else {
                args.add("copy");
            }
        }

        // With nothing to convert and a container extension, null makes doGet redirect.
        if (!reencode) {
            return null;
        }

        int seekPosSec = -1;
        Integer reqSeekPosSec = NetworkUtils.parseIntSafe(request.getParameter("seekPosSec"));
        if (reqSeekPosSec != null) {
            if (Boolean.valueOf(request.getParameter("accurateSeek"))) {
                logger.info("accurate seeking");
                int accurateVideoSeekSecs = Main.getInstance().getOptions().getAccurateVideoSeekSec();
                // Example: a request for 100 s with a 5 s setting seeks the input to 95 s and
                // decodes 5 s more; for 3 s, seekPosSec becomes -2, so there is no input seek and
                // the output seek is 3 s.
                seekPosSec = reqSeekPosSec - accurateVideoSeekSecs;
                int visibleSeek = seekPosSec > 0 ? accurateVideoSeekSecs : reqSeekPosSec;
                // Inserted before -i is prepended below, so this -ss ends up after the input and
                // acts as a decoding output seek.
                args.addAll(0, Arrays.asList("-ss", MediaProbe.formatSeconds(visibleSeek * 1000)));
            } else {
                seekPosSec = reqSeekPosSec;
            }
        }

        // "+genpts" regenerates missing timestamps for the remuxed output.
        args.addAll(0, Arrays.asList("-fflags", "+genpts", "-i", mediaInfo.getInputUrl()));

        if (seekPosSec > 0) {
            // Prepended last, so it precedes -i and is a fast input-side seek.
            args.addAll(0, Arrays.asList("-ss", MediaProbe.formatSeconds(seekPosSec * 1000)));
        }
        String outputFormat = "";
        String contentType = "";
        if (webmMode == 0) {
            contentType = "video/x-matroska";
            outputFormat = "matroska";
        } if (webmMode == 1) {
            contentType = "video/webm";
            outputFormat = "webm";
        }

        resp.setContentType(contentType);
        // A transcoded stream has no known length, so byte ranges are refused.
        resp.setHeader("Accept-Ranges", "none");

        args.addAll(Arrays.asList("-f", outputFormat));

        return args;
    }
}
