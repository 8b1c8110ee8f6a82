/*
 * Serves media behind opaque stream keys: each request path carries a media type and a key that
 * streamUrlRegistry decodes into a source location. service sends audio requests with a bitrate or
 * format parameter, and video requests with any parameter, to an ffmpeg process. Its output
 * reaches the client piped directly, wrapped as a WAV, or written to a cache file that is then
 * forwarded. Image requests with a w parameter go to the image transcoder, and everything else is
 * proxied unchanged through the base class. For proxied streams, StreamExchange updates the static
 * StreamCounters that the stats page reads.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.BitFlags;
import com.evvera.common.utils.ByteBufferUtils;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.ProcessErrorReader;
import com.evvera.common.utils.UrlResolver;
import com.evvera.common.utils.UrlResolver.ProxyPath;
import com.evvera.upnp.media.MediaProbeResult;
import com.evvera.upnp.utils.DlnaUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Logger;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpHeaders;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.jupnp.util.MimeType;
import org.jupnp.util.io.IO;

public class TranscodeStreamServlet extends ProxyStreamServlet {

    private static final Logger LOGGER = Logger.getLogger(TranscodeStreamServlet.class.getName());
    /**
     * These are the accepted values, in kbit/s, of the bitrate parameter; transcodeAudio answers
     * any other value with 412.
     */
    public static final List<Integer> BITRATES = Arrays.asList(32, 64, 128, 192, 256, 320);
    public static final List<Integer> SPECIAL_CODES = Arrays.asList(0xf5);

    /**
     * A cached pool gives each running ffmpeg process its own thread for draining stderr, without
     * waiting on other transcodes.
     */
    private ExecutorService transcodeExecutor = Executors.newCachedThreadPool();
    /**
     * Decodes the key segment of a request path into the source location.
     */
    private UrlResolver streamUrlRegistry;


    public TranscodeStreamServlet(String contextPath, UrlResolver streamUrlRegistry) {
        super(contextPath);
        this.streamUrlRegistry = streamUrlRegistry;
    }

    @Override
    protected HttpURI getProxyUri(HttpServletRequest request, String scheme, String serverName, int serverPort, String pathInContext) throws MalformedURLException {

        // With a leading slash the split gives an empty first token, so four tokens means three
        // segments and the key is the last one. For example, "/a/audio/KEY?x=1" gives ["", "a",
        // "audio", "KEY?x=1"] and the key "KEY".
        String[] tokens = pathInContext.split("/");
        if (tokens.length != 4) {
            String errorMsg = "bad proxy stream path request: " + pathInContext;
            LOGGER.warning(errorMsg);
            throw new MalformedURLException(errorMsg);
        }
        String key = tokens[3];
        int i = key.indexOf('?');
        if (i != -1) {
            key = key.substring(0, i);
        }

        // A null result and a null path both mean the key does not map to a known source.
        ProxyPath proxy = streamUrlRegistry.decodePath(key, false);
        if (proxy == null || proxy.getPath() == null) {
            String errorMsg = "error decoding proxy stream path request: " + pathInContext;
            LOGGER.warning(errorMsg);
            throw new MalformedURLException(errorMsg);
        }

        String location = proxy.getPath();

        LOGGER.info(String.format("proxy stream request %s => %s", pathInContext, location));
        return new HttpURI(location);
    }

    /**
     * Names a cache file after the MD5 of the request URI and query. The same request with the
     * same parameters always maps to the same file, while different bitrates or formats map to
     * different files. For "/s/audio/KEY" with query "format=mp3", the hashed string is
     * "/s/audio/KEY_format=mp3_" and the file name is that hash plus ".mp3". It returns null when
     * there is no cache directory or hashing fails, and the caller treats that as no caching.
     */
    private File getCacheFile(HttpServletRequest request, String fmt) {

        File cacheDir = Main.getInstance().getWebFileCacheDir();
        if (cacheDir == null)
            return null;

        StringBuilder sb = new StringBuilder(request.getRequestURI());
        sb.append("_");
        if (request.getQueryString() != null) {
            sb.append(request.getQueryString());
            sb.append("_");
        }
        String md5 = NetworkUtils.md5(sb.toString());
        if (md5 == null)
            return null;

        return new File(cacheDir, md5 + "." + fmt);
    }

    private void serveCachedFile(HttpServletRequest request, HttpServletResponse response, File cachedFile) throws IOException, ServletException {

        LOGGER.info("serving transcoded cached file: " + cachedFile);
        // The leading slash resolves the path from the context root, so the finished file is
        // served by whatever handles /cache/ there rather than by this servlet.
        RequestDispatcher dispatcher = request.getRequestDispatcher(String.format("/cache/%s", cachedFile.getName()));
        if (dispatcher == null) {
            ServletUtils.sendServerError(response, "Cannot get cache request dispatcher");
            return;
        }
        dispatcher.forward(request, response);
    }

    /**
     * Builds and runs one ffmpeg command for an audio transcode. Argument order matters: raw-audio
     * input options and -i come first, then the bitrate, the format-specific options, -vn and
     * finally -f with the output target, which is stdout ("-") or the cache file. Bad parameters
     * are answered with 412 before any process starts, while ffmpeg failures after that are only
     * logged.
     */
    private void transcodeAudio(HttpServletRequest request, HttpServletResponse response, String location, String format, String bitrate, boolean download) throws IOException, ServletException {

        String fmt = format;
        if (fmt == null)
            fmt = "mp3";

        List<String> cmdLine = new ArrayList<>();
        cmdLine.add("ffmpeg");
        cmdLine.addAll(MediaProbe.getRawAudioArgs(location));
        cmdLine.addAll(Arrays.asList("-i", location));

        if (bitrate == null) {
            LOGGER.info(String.format("begin transcoding %s ...(%s)", fmt, location));
        } else {

            // For example, bitrate "128" passes and adds "-ab 128000", "100" is rejected as not in
            // BITRATES, and "abc" is rejected as unparsable.
            int br = -1;
            try {
                br = Integer.parseInt(bitrate);
            } catch (NumberFormatException e) {
                String errorMsg = "invalid bitrate parameter: " + bitrate;
                LOGGER.warning(errorMsg);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errorMsg);
                return;
            }
            if (!BITRATES.contains(br)) {
                String errorMsg = "invalid bitrate: " + br;
                LOGGER.warning(errorMsg);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errorMsg);
                return;
            }

            cmdLine.addAll(Arrays.asList("-ab", String.valueOf(br * 1000)));

            // Low bitrates switch to Ogg Vorbis when the server reports Ogg transcoding available,
            // overriding any requested format; bitrate=64&format=mp3 therefore produces ogg.
            if (br <= 64 && Main.getInstance().getOptions().isOggTranscodingAvailable())
                fmt = "ogg";
            LOGGER.info(String.format("begin transcoding %s @ %dK...(%s)", fmt, br, location));
        }


        if (fmt.equals("mp3")) {
            if (BitFlags.hasFlag(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.MP3_ID3V2_OPTION))
                cmdLine.addAll(Arrays.asList("-id3v2_version", "3"));
        } else if (fmt.equals("ogg")) {
            cmdLine.addAll(Arrays.asList("-acodec", "libvorbis"));
        } else if (fmt.equals("s16be") || fmt.equals("s16le")) {
            // Raw 16-bit PCM is forced to 44100 Hz stereo, which matches the L16 content type and
            // the WAV header written later.
            cmdLine.addAll(Arrays.asList("-ar", "44100", "-ac", "2"));
        } else if (fmt.equals("flac")) {
            String samplerate = request.getParameter("samplerate");
            // FLAC needs an explicit integer samplerate, which is passed to ffmpeg as given, with
            // stereo 16-bit samples.
            if (samplerate == null || NetworkUtils.parseIntSafe(samplerate) == null) {
                String msg = "invalid samplerate parameter: " + samplerate;
                LOGGER.warning(msg);
                response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
                return;
            }
            cmdLine.addAll(Arrays.asList("-ar", samplerate, "-ac", "2", "-sample_fmt", "s16"));
        }
        // At 44100 Hz, 2 channels and 16 bits, PCM runs at 176400 bytes per second, so 500,000,000
        // bytes cover about 2834 seconds, roughly 47 minutes.
        int estimatedLength = 5 * 100 * 1000 * 1000; // fixed estimate of the PCM data length in bytes

        if (fmt.equals("mp3"))
            response.setContentType("audio/mpeg");
        else if (fmt.equals("ogg"))
            response.setContentType("audio/x-ogg");
        else if (fmt.equals("s16be"))
            response.setContentType("audio/L16;rate=44100;channels=2");
        else if (fmt.equals("s16le")) {
            response.setContentType("audio/wav");
            // This advertises 500,000,044 bytes; streamWavWithPadding pads shorter output with
            // zeros so the body matches this length.
            if (estimatedLength > 0)
                response.setContentLength(estimatedLength + 44); // wav header size
        } else if (fmt.equals("flac"))
            response.setContentType("audio/x-flac");
        else {
            // Any other format is rejected here, before a cache file or process is created.
            response.sendError(HttpServletResponse.SC_NOT_FOUND, String.format("unrecognized transcoding format: %s", fmt));
            return;
        }

        File cacheFile = null;
        // wav is always streamed: its header, then the PCM padded to the estimate
        if ((Main.getInstance().getOptions().getTranscodedAudioSeekable() || request.getParameter("seekable") != null) && !fmt.equals("s16le")) {
            cacheFile = getCacheFile(request, fmt);

            if (cacheFile != null) {
                // An existing cache file is forwarded at once without running ffmpeg. A new one is
                // made only for sources with a known Content-Length whose probed audio duration is
                // between 0 and 600 seconds; otherwise cacheFile is reset to null and the output
                // is streamed.
                if (!cacheFile.exists()) {
                    // test duration to avoid generating temp files for whole streams
                    Long length = HttpUtils.getContentLength(Main.getInstance().getHttpClient(), location);
                    if (length != null && length >= 0) {
                        try {
                            MediaProbeResult mediaProbeInfo = MediaProbe.probeCached(location).getAudioStream();
                            if (mediaProbeInfo == null) {
                                LOGGER.warning("not generating seekable transcode: no audio stream");
                                cacheFile = null;
                            } else {
                                // For example, a 300-second track is cached, while a negative
                                // (unknown) or 601-second duration falls back to streaming.
                                if (mediaProbeInfo.durationSec < 0 || mediaProbeInfo.durationSec > 600) {
                                    LOGGER.warning("not generating seekable transcode: unknown or too long duration: " + mediaProbeInfo.durationSec);
                                    cacheFile = null;
                                }
                            }
                        } catch (IOException e) {
                            LOGGER.warning("not generating seekable transcode: failed to get probe info: " + e);
                            cacheFile = null;
                        }
                    } else {
                        LOGGER.warning("not generating seekable transcode: no Content-Length in source");
                        cacheFile = null;
                    }
                } else {
                    serveCachedFile(request, response, cacheFile);
                    return;
                }
            }
        }

        // Video is dropped unless download=1 was requested.
        if (!download)
            cmdLine.addAll(Arrays.asList("-vn")); // no video

        // cacheFile decides where ffmpeg writes: null means stdout, which is then copied to the
        // client.
        cmdLine.addAll(Arrays.asList("-f", fmt, cacheFile == null ? "-" : cacheFile.getPath()));

        // Headers are set before the HEAD check, so a HEAD response carries the same content type
        // and DLNA headers as a GET without starting ffmpeg.
        addDefaultDlnaHeaders(request, response);

        if ("HEAD".equals(request.getMethod())) {
            LOGGER.info("not starting transcoding (HEAD request)");
            response.flushBuffer();
            return;
        }

        ProcessBuilder processBuilder = new ProcessBuilder(cmdLine);

        Process process = null;
        try {
            process = processBuilder.start();
        } catch (Throwable e) {
            LOGGER.warning("cannot start transcoding process: " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
            return;
        }
        LOGGER.info("transcode process started: " + StringUtils.join(cmdLine, " "));
        // keep reference to stderr reader to be able to dump it in case of error
        ProcessErrorReader stderrReader = new ProcessErrorReader(process);
        // Draining stderr on another thread keeps ffmpeg from blocking when that pipe fills while
        // stdout is being copied on this thread.
        transcodeExecutor.execute(stderrReader);

        boolean seekableTranscode = false;
        try {
            // There are three output paths: a WAV header plus padded PCM, a raw copy of stdout, or
            // no copy at all, because ffmpeg writes into the cache file and this thread only
            // waits.
            if (fmt.equals("s16le") && estimatedLength > 0) {
                streamWavWithPadding(process.getInputStream(), response.getOutputStream(), estimatedLength);
            } else if (cacheFile == null) {
                IO.copy(process.getInputStream(), response.getOutputStream());
            } else {
                LOGGER.info("writing transcoded stream to file...: " + cacheFile);
            }

            // Blocks until ffmpeg exits. Only exit code 0 counts as success, and only then is a
            // cache file kept and forwarded.
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                LOGGER.info("finished transcoding");
                if (cacheFile != null) {
                    seekableTranscode = true;
                    serveCachedFile(request, response, cacheFile);
                }
            } else {
                LOGGER.warning(String.format("ffmpeg error exit code=%d", exitCode));
                MediaProbe.logFfmpegOutput(stderrReader);
            }
        } catch (EofException e) {
            LOGGER.info("finished transcoding (aborted)");
        } catch (IOException e) {
            LOGGER.warning("error while transcoding: " + e);
            MediaProbe.logFfmpegOutput(stderrReader);
        } catch (InterruptedException e) {
            LOGGER.warning("ffmpeg interrupted");
        } finally {
            // destroy runs on every path and ends ffmpeg if it is still running, for example after
            // the client disconnected.
            process.destroy();

            // close the process streams
            try {
                process.getInputStream().close();
                process.getOutputStream().close();
                process.getErrorStream().close();
            } catch (IOException e) {
                LOGGER.warning("error closing stream: " + e);
            }

            // A cache file that was not fully written and served is removed, so a later request
            // never finds and forwards a partial transcode.
            if (cacheFile != null && !seekableTranscode) {
                LOGGER.warning("deleting incomplete cache file: " + cacheFile);
                FileUtils.deleteQuietly(cacheFile);
            }
        }
    }

    /**
     * Always streams H.264 video and stereo MP3 audio to the client through MediaProbe.runFfmpeg,
     * without any caching.
     */
    private void transcodeVideo(HttpServletRequest request, HttpServletResponse response, String location) throws IOException {

        List<String> cmdLine = new ArrayList<>();

        cmdLine.add("ffmpeg");
        // Putting ss before -i makes ffmpeg seek in the input.
        String startTime = request.getParameter("ss");
        if (startTime != null)
            cmdLine.addAll(Arrays.asList("-ss", startTime));

        cmdLine.addAll(Arrays.asList("-async", "1"));
        cmdLine.addAll(Arrays.asList("-i", location));

        String args = request.getParameter("args");
        if (args != null) {
            // The extension is stripped from args, which is then split on single spaces into
            // separate ffmpeg arguments, placed after -i and before the fixed codec options.
            args = NetworkUtils.stripExtension(args);
            cmdLine.addAll(Arrays.asList(args.split(" ")));
        }
        cmdLine.addAll(Arrays.asList("-vcodec", "libx264", "-preset", Main.getInstance().getOptions().getX264Preset()));
        cmdLine.addAll(Arrays.asList("-acodec", "libmp3lame", "-ac", "2"));
        // The default audio bitrate is added only when args did not already supply -ab.
        if (!cmdLine.contains("-ab"))
            cmdLine.addAll(Arrays.asList("-ab", "128000"));
        String format = request.getParameter("format");
        if (format == null)
            format = "mpegts";
        // Formats other than matroska and mpegts are still passed to ffmpeg, but no content type
        // is set for them.
        if (format.equals("matroska")) {
            response.setContentType("video/x-matroska");
        } else if (format.equals("mpegts")) {
            response.setContentType("video/mp2t");
        } else {
            LOGGER.warning("unmanaged format: " + format);
        }
        cmdLine.addAll(Arrays.asList("-f", format, "-"));

        LOGGER.info(String.format("begin transcoding video... (%s)", location));
        addDefaultDlnaHeaders(request, response);

        if ("HEAD".equals(request.getMethod())) {
            LOGGER.info("not starting transcoding (HEAD request)");
            response.flushBuffer();
            return;
        }

        try {
            // The retries write to the same output stream. The first retry applies only when args
            // contained "0:s", which it rewrites to "-0:s". If that fails or does not apply, the
            // second swaps "-preset <name>" for "-fpre libx264-current.ffpreset" and keeps any
            // earlier rewrite.
            if (!MediaProbe.runFfmpeg(cmdLine, response.getOutputStream())) {
                // some options may not be supported on some platforms, retry with a modified command line
                {
                    int index = cmdLine.indexOf("0:s");
                    if (index != -1) {
                        cmdLine.set(index, "-0:s");
                        if (MediaProbe.runFfmpeg(cmdLine, response.getOutputStream()))
                            return;
                    }
                }
                {
                    int index = cmdLine.indexOf("-preset");
                    if (index != -1) {
                        // fall back to a preset file instead of "-preset"
                        cmdLine.set(index, "-fpre");
                        cmdLine.set(index + 1, "libx264-current.ffpreset");
                        MediaProbe.runFfmpeg(cmdLine, response.getOutputStream());
                    }
                }
            }
        } catch (Throwable e) {
            LOGGER.warning("cannot start transcoding process: " + e);
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, "cannot start transcoding process");
        }
    }

    /**
     * Returns true when transcoding is allowed. Otherwise it has already sent 412, and the caller
     * must stop handling the request.
     */
    public boolean checkTranscodingEnabled(HttpServletResponse response) throws IOException {
        if (!Main.getInstance().getOptions().getDisableAudioVideoTranscoding())
            return true;

        final String msg = "Transcoding disabled by server";
        LOGGER.warning(msg);
        response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
        return false;
    }

    private static boolean isAudioType(String type) {
        return type.equals("audio");
    }

    private static boolean isVideoType(String type) {
        return type.equals("video");
    }

    private static boolean isImageType(String type) {
        return type.equals("image");
    }

    /**
     * Holds stream statistics for the whole process, shared by all exchanges and read by the stats
     * page. Updates go through the synchronized methods, and types other than "audio" and "video"
     * change nothing.
     */
    public static class StreamCounters {
        public long startTime = System.currentTimeMillis();
        public int activeAudioStreams = 0;
        public int activeVideoStreams = 0;
        public int totalAudioStreams = 0;
        public int totalVideoStreams = 0;
        public int completedAudioStreams = 0;
        public int completedVideoStreams = 0;

        public synchronized void onStreamStart(String type) {
            if (isAudioType(type))
                activeAudioStreams++;
            else if (isVideoType(type))
                activeVideoStreams++;
        }

        /**
         * Every end decrements the active count for its type. Totals grow only when countStats is
         * set, and the completed count grows only when the stream also succeeded.
         */
        public synchronized void onStreamEnd(String type, boolean success, boolean countStats) {
            if (isAudioType(type)) {
                activeAudioStreams--;
                if (countStats) {
                    totalAudioStreams++;
                    if (success)
                        completedAudioStreams++;
                }
            } else if (isVideoType(type)) {
                activeVideoStreams--;
                if (countStats) {
                    totalVideoStreams++;
                    if (success)
                        completedVideoStreams++;
                }
            }
        }
    }

    /**
     * Because this instance is static, the counts cover every instance of this servlet.
     */
    private static StreamCounters counters = new StreamCounters();

    public static StreamCounters getCounters() {
        return counters;
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        // Path info has the form /type/key; for example, "/audio/KEY" splits into ["", "audio",
        // "KEY"], hence the check for exactly three tokens.
        String[] tokens = request.getPathInfo().split("/");
        if (tokens.length != 3) {
            String errorMsg = "bad proxy stream path request: " + request.getPathInfo();
            LOGGER.warning(errorMsg);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, errorMsg);
            return;
        }

        ProxyPath proxy = streamUrlRegistry.decodePath(tokens[2], false);
        if (proxy == null || proxy.getPath() == null) {
            String errorMsg = "error decoding proxy stream path request: " + request.getPathInfo();
            LOGGER.warning(errorMsg);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, errorMsg);
            return;
        }

        String location = proxy.getPath();
        String type = tokens[1];

        Options options = Main.getInstance().getOptions();

        // Each branch needs both the capability and the matching type. A request that matches no
        // branch, or matches one without its triggering parameters, falls through to the plain
        // proxy below.
        if (options.isAudioTranscodingAvailable() && isAudioType(type)) {
            if (!checkTranscodingEnabled(response))
                return;

            String bitrate = request.getParameter("bitrate");
            String format = request.getParameter("format");
            boolean download = "1".equals(request.getParameter("download"));

            // Audio without a bitrate or format parameter is not transcoded but proxied as it is.
            if (bitrate != null || format != null) {
                try {
                    // preventSleep and allowSleep bracket the transcode in try/finally, so the
                    // pair stays balanced even when the transcode throws.
                    ServletUtils.preventSleep();
                    transcodeAudio(request, response, location, format, bitrate, download);
                } finally {
                    ServletUtils.allowSleep();
                }
                return;
            }
        } else if (options.isVideoTranscodingAvailable() && isVideoType(type)) {
            if (!checkTranscodingEnabled(response))
                return;

            Map<String, String[]> parameterMap = request.getParameterMap();
            // Any query parameter at all, not just ss, args or format, triggers a video transcode.
            if (parameterMap != null && !parameterMap.isEmpty()) {
                try {
                    ServletUtils.preventSleep();
                    transcodeVideo(request, response, location);
                } finally {
                    ServletUtils.allowSleep();
                }
                return;
            }
        } else if (options.isWebFileCacheDirExisting() && !options.getDisableImageTranscoding() && isImageType(type)) {
            String w = request.getParameter("w");
            // Only requests asking for a width are dispatched to /imagetrans/ with the same key,
            // after the DLNA headers are set for image/jpeg. Without a dispatcher, the original
            // image is proxied instead.
            if (w != null) {
                RequestDispatcher dispatcher = req.getRequestDispatcher(String.format("/imagetrans/%s", tokens[2]));
                if (dispatcher != null) {
                    addDlnaHeaders(request, response, "image/jpeg");
                    dispatcher.forward(req, res);
                    return;
                }
                LOGGER.warning("cannot get image transcode request dispatcher, serving original image");
            }
        }

        super.service(req, res);
    }

    private void addDefaultDlnaHeaders(HttpServletRequest request, HttpServletResponse response) {
        addDlnaHeaders(request, response, null);
    }

    /**
     * transferMode is set to Streaming whenever it is absent. contentFeatures is added only when
     * the client sent getcontentFeatures.dlna.org: 1 and no value is present yet.
     */
    private void addDlnaHeaders(HttpServletRequest request, HttpServletResponse response, String type) {
        if (!response.containsHeader("transferMode.dlna.org"))
            response.setHeader("transferMode.dlna.org", "Streaming");

        if (!"1".equals(request.getHeader("getcontentFeatures.dlna.org")))
            return;

        if (response.containsHeader("contentFeatures.dlna.org"))
            return;

        // A content type already on the response takes precedence over the type argument.
        if (response.getContentType() != null)
            type = response.getContentType();

        if (type == null) {
            LOGGER.warning("cannot set getcontentFeatures.dlna.org header: missing Content-Type header in response");
        } else {
            try {
                MimeType mimeType = MimeType.valueOf(type);
                // Parameters are dropped before the lookup, so "audio/L16;rate=44100;channels=2"
                // is looked up as "audio/L16". An unparsable type only logs a warning.
                response.setHeader("contentFeatures.dlna.org", DlnaUtils.getProtocolInfo(mimeType.toStringNoParameters()).getAdditionalInfo());
            } catch (IllegalArgumentException e) {
                LOGGER.warning(String.format("cannot set getcontentFeatures.dlna.org header: invalid mime-type: %s", type));
            }

        }
    }

    @Override
    protected HttpExchange createExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        // The type comes from the same path segment that service checks, for example "audio" for
        // "/audio/KEY".
        String[] tokens = request.getPathInfo().split("/");
        String type = tokens[1];

        return new StreamExchange(request, response, continuation, type);
    }

    /**
     * A proxy exchange that records the upstream content type for the DLNA headers and reports the
     * stream to counters. The streaming flag makes the start count happen once, at the first
     * content chunk, and the end count happen only if a start was counted, so active counts stay
     * balanced.
     */
    private class StreamExchange extends ProxyExchange {
        public StreamExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation, String streamType) {
            super(request, response, continuation);
            this.streamType = streamType;
        }

        protected String contentType;
        private boolean streaming;
        private String streamType;
        private long streamStartTime;

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) {
            super.onResponseHeader(name, value);
            if (HttpHeaders.CONTENT_TYPE_BUFFER.equals(name)) {
                // Keeps the upstream Content-Type so onResponseHeaderComplete can derive
                // contentFeatures from it.
                contentType = value.toString();
            }
        }

        private void finishStream(boolean success) {
            if (streaming) {
                streaming = false;
                // Streams lasting 20 seconds or less leave the totals untouched; one that ends 15
                // seconds after its first chunk only decrements the active count.
                boolean countStats = System.currentTimeMillis() - streamStartTime > 20 * 1000;
                counters.onStreamEnd(streamType, success, countStats);
            }
        }

        @Override
        protected void onResponseHeaderComplete() {
            addDlnaHeaders(request, response, contentType);
        }

        @Override
        protected void onResponseComplete() {
            super.onResponseComplete();
            finishStream(true);
        }

        @Override
        protected void onException(Throwable x) {
            super.onException(x);
            finishStream(false);
        }

        @Override
        protected void onResponseContent(Buffer content) {
            super.onResponseContent(content);
            if (!streaming) {
                streaming = true;
                streamStartTime = System.currentTimeMillis();
                counters.onStreamStart(streamType);
            }
        }
    }

    /**
     * Writes a 44-byte WAV header announcing dataLength bytes, copies ffmpeg's PCM, then pads with
     * zero bytes up to dataLength. A stream shorter than the estimate therefore still matches the
     * header and Content-Length; for example, 1,000,000 PCM bytes get 499,000,000 zero bytes of
     * silence appended.
     */
    private void streamWavWithPadding(InputStream inputStream, ServletOutputStream outputStream, long dataLength) throws IOException {
        byte[] header = buildWavHeader(44100, 2, 16, dataLength);
        IO.writeBytes(outputStream, header);
        long bytes = IO.copy(inputStream, outputStream);
        // add padding
        while (bytes < dataLength) {
            outputStream.write(0);
            bytes++;
        }
    }

    /**
     * Fields follow the canonical PCM WAV layout, with chunk identifiers written big-endian and
     * all numbers little-endian, which is why the byte order switches around each identifier.
     */
    private byte[] buildWavHeader(int sampleRate, int numChannels, int bitsPerSample, long dataLength) {

        ByteBuffer bb = ByteBuffer.allocate(44);
        bb.order(ByteOrder.BIG_ENDIAN);

        ByteBufferUtils.putUnsignedInt(bb, 0x52494646L);      // RIFF
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its first 8 bytes: the remaining 36 header bytes
        // plus the data.
        ByteBufferUtils.putUnsignedInt(bb, dataLength + 36);
        bb.order(ByteOrder.BIG_ENDIAN);
        ByteBufferUtils.putUnsignedInt(bb, 0x57415645L);      // WAVE
        ByteBufferUtils.putUnsignedInt(bb, 0x666d7420L);      // fmt
        bb.order(ByteOrder.LITTLE_ENDIAN);
        // This is the 16-byte format chunk, and format tag 1 means uncompressed PCM.
        ByteBufferUtils.putUnsignedInt(bb, 0x10L);
        ByteBufferUtils.putUnsignedShort(bb, 1);
        ByteBufferUtils.putUnsignedShort(bb, numChannels);
        ByteBufferUtils.putUnsignedInt(bb, sampleRate);
        // Byte rate and block align, which for 44100 Hz, 2 channels and 16 bits are 176400 and 4.
        ByteBufferUtils.putUnsignedInt(bb, sampleRate * numChannels * bitsPerSample / 8);
        ByteBufferUtils.putUnsignedShort(bb, numChannels * bitsPerSample / 8);
        ByteBufferUtils.putUnsignedShort(bb, bitsPerSample);
        bb.order(ByteOrder.BIG_ENDIAN);
        ByteBufferUtils.putUnsignedInt(bb, 0x64617461L);      // data
        bb.order(ByteOrder.LITTLE_ENDIAN);
        ByteBufferUtils.putUnsignedInt(bb, dataLength);

        return bb.array();
    }
}
