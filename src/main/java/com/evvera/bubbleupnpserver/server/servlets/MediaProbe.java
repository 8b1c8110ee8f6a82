/*
 * Runs ffmpeg and ffprobe as child processes and builds MediaInfo for media URLs. probeCached
 * keeps one result per URL. probeUrl first reads the HTTP Content-Type and builds raw audio/L16
 * info without starting any process. Otherwise it runs the local ffprobe if the capability flags
 * say it was found, or else posts the URL to a remote probe service, rewriting local hosts through
 * the WAN stream proxy. Every process gets a ProcessErrorReader on the shared pool that drains its
 * stderr, and logFfmpegOutput dumps that output on failure.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.Header;
import org.apache.http.entity.StringEntity;
import com.evvera.bubbleupnpserver.server.All;
import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.BitFlags;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.common.utils.ProcessErrorReader;
import com.evvera.upnp.media.MediaInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.io.EofException;
import org.jupnp.util.MimeType;
import org.jupnp.util.io.IO;

public class MediaProbe {
    private static final Logger logger = Logger.getLogger(MediaProbe.class.getName());
    /**
     * Shared cached pool for the stderr readers, which creates threads as needed, one per running
     * process.
     */
    private static ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * Starts the command in args (the first element is the executable), copies its stdout into os
     * when os is non-null, and reports whether it exited with code 0. A client disconnect while
     * copying counts as success.
     */
    @SuppressWarnings("WeakerAccess")
    public static boolean runFfmpeg(List<String> args, OutputStream os) throws IOException {
        long t0 = System.currentTimeMillis();

        Process process = new ProcessBuilder(args).start();
        logger.info("ffmpeg process started: " + StringUtils.join(args, " "));

        // Draining stderr on another thread keeps ffmpeg from stalling on a full stderr pipe while
        // this thread copies stdout.
        ProcessErrorReader processErrorReader = new ProcessErrorReader(process);
        executor.execute(processErrorReader);

        try {
            // The copy runs until ffmpeg closes its stdout, so the waitFor below normally returns
            // at once.
            if (os != null)
                IO.copy(process.getInputStream(), os);

            int result = process.waitFor();
            if (result == 0) {
                logger.info(String.format("finished transcoding in %d ms", System.currentTimeMillis() - t0));
            } else {
                logger.warning(String.format("ffmpeg error exit code=%d", result));
                logFfmpegOutput(processErrorReader);
            }
            return result == 0;
        } catch (EofException e) {
            logger.info("finished transcoding (aborted)");
            return true;
        } catch (IOException e) {
            logger.warning("error while transcoding: " + e);
            logFfmpegOutput(processErrorReader);
            return true;
        } catch (InterruptedException e) {
            logger.warning("ffmpeg interrupted");
            return true;
        } finally {
            // Runs on every path, so an ffmpeg still writing after an aborted copy is killed and
            // its pipes are released.
            process.destroy();
            IOUtils.closeQuietly(process.getInputStream());
            IOUtils.closeQuietly(process.getOutputStream());
            IOUtils.closeQuietly(process.getErrorStream());
        }
    }

    /**
     * Runs ffprobe with JSON output of format and streams for url and returns a MediaInfo built
     * from that JSON and the seekable flag. A non-zero exit throws IOException and an interrupt
     * throws InterruptedIOException. timeout is in milliseconds and bounds the whole run.
     */
    public static MediaInfo runFfprobe(final String url, final int timeout) throws InterruptedIOException, UnsupportedEncodingException, IOException {
        // Stays null unless the installed ffmpeg supports -seekable; in that case a range check on
        // the URL decides the value.
        Boolean seekable = null;
        final Process process;
        List<String> args = new ArrayList<String>();
        args.add("ffprobe");
        args.add("-show_format");
        args.add("-show_streams");
        args.addAll(Arrays.asList("-print_format", "json"));

        // Example: with range support the command becomes ffprobe -show_format -show_streams
        // -print_format json -seekable 1 followed by the URL.
        if (BitFlags.hasFlag(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.FFMPEG_SEEKABLE_OPTION)) {
            seekable = HttpUtils.supportsRanges(Main.getInstance().getHttpClient(), url, timeout);
            args.add("-seekable");
            args.add(seekable ? "1" : "0");
        }

        args.add(url);
        process = new ProcessBuilder(args).start();

        logger.info(String.format(Locale.ROOT, "ffprobe process started, timeout: %d ms: %s", timeout, StringUtils.join(args, " ")));

        ProcessErrorReader processErrorReader = new ProcessErrorReader(process);
        executor.execute(processErrorReader);

        // A new single-thread scheduler per call kills ffprobe after timeout ms. Destroying the
        // process closes its stdout, so the blocking read below cannot wait forever.
        ScheduledExecutorService watchdog = Executors.newSingleThreadScheduledExecutor();
        ScheduledFuture<?> watchdogFuture = watchdog.schedule(new Runnable() {
            @Override
            public void run() {
                process.destroy();
                logger.warning("force killed unresponding ffprobe process");
            }
        }, timeout, TimeUnit.MILLISECONDS);

        try {
            // All of stdout is read before waitFor, so ffprobe never blocks on a full stdout pipe.
            byte[] body = IO.readBytes(process.getInputStream());
            String json = new String(body, "UTF-8");

            int result = process.waitFor();
            if (result != 0) {
                String errormsg = String.format("ffprobe error exit code=%d", result);
                logger.warning(errormsg);
                logFfmpegOutput(processErrorReader);
                throw new IOException(errormsg);
            }
            logger.info("ffprobe finished");

            return new MediaInfo(url, json, seekable);
        } catch (InterruptedException e) {
            throw new InterruptedIOException("ffprobe interrupted");
        } finally {
            // Cancelling first keeps the watchdog from killing and logging after a normal finish.
            // shutdown lets its thread end.
            watchdogFuture.cancel(true);
            watchdog.shutdown();
            process.destroy();
            IOUtils.closeQuietly(process.getInputStream());
            IOUtils.closeQuietly(process.getOutputStream());
            IOUtils.closeQuietly(process.getErrorStream());
        }
    }

    /**
     * Maps each URL to its probe result under the class lock of probeCached. Entries are only ever
     * added, so each URL is probed once per process lifetime.
     */
    private static Map<String, MediaInfo> probeCache = new HashMap<>();

    /**
     * Returns the stored MediaInfo for url, or probes it and stores the result. Because the method
     * is static synchronized, concurrent callers wait while one probe runs, including any ffprobe
     * timeout. A failed probe throws before put, so nothing is stored and the next call probes
     * again.
     */
    synchronized public static MediaInfo probeCached(String url) throws InterruptedIOException, UnsupportedEncodingException, MalformedURLException, IOException {
        MediaInfo probeResult = probeCache.get(url);
        if (probeResult == null) {
            probeResult = probeUrl(url);
            probeCache.put(url, probeResult);
        }
        return probeResult;
    }

    /**
     * Returns MediaInfo for raw PCM when the server reports audio/L16. It returns null for no
     * content type, an unparsable type or any other type, so probeUrl goes on to ffprobe. Example:
     * "audio/L16;rate=48000;channels=1" gives rate 48000 and 1 channel, while a bare "audio/L16"
     * gives 44100 and 2.
     */
    private static MediaInfo probeHttpAudio(String url, int timeout) {
        String contentType = HttpUtils.getContentType(Main.getInstance().getHttpClient(), url, timeout);
        if (contentType == null)
            return null;

        logger.info("Content-Type: " + contentType);

        MimeType mimeType;
        try {
            mimeType = MimeType.valueOf(contentType);
        } catch (IllegalArgumentException e) {
            return null;
        }
        if (!mimeType.isCompatible(MimeType.valueOf("audio/L16")))
            return null;

        Integer rate = NetworkUtils.parseIntSafe(mimeType.getParameters().get("rate"));
        if (rate == null) {
            logger.warning("no rate parameter for audio/L16, using 44100");
            rate = 44100;
        }

        Integer channels = NetworkUtils.parseIntSafe(mimeType.getParameters().get("channels"));
        if (channels == null) {
            logger.warning("no channels parameter for audio/L16, using 2");
            channels = 2;
        }

        logger.info(String.format(Locale.US, "probe info: L16, rate=%d, channels=%d", rate, channels));
        return new MediaInfo(url, rate, channels);
    }

    /**
     * Tries the L16 Content-Type check first, then the local ffprobe, then the cloud service.
     * Options hold the timeout in seconds; 10 becomes 10000 ms for both the HTTP checks and the
     * ffprobe watchdog.
     */
    private static MediaInfo probeUrl(String url) throws InterruptedIOException, UnsupportedEncodingException, MalformedURLException, IOException {
        int timeout = 1000 * Main.getInstance().getOptions().getFFProbeTimeoutSec();

        MediaInfo result = probeHttpAudio(url, timeout);
        if (result != null)
            return result;

        if (BitFlags.hasFlag(Main.getInstance().getOptions().getFFMPEGCapabilities(), FFMPEGCapabilities.FFPROBE_FOUND))
            return runFfprobe(url, timeout);

        logger.warning("calling ffprobe in the cloud");
        return probeCloud(url, timeout);
    }

    /**
     * Result of the external connectivity test. It is null until probeCloud first needs it, then
     * reused by every later call, with access serialized by the lock of probeCached.
     */
    private static Boolean externalConnectivity = null;

    /**
     * Sends the media URL as a UTF-8 POST body to the remote ffprobe service and pairs the
     * returned JSON with the StreamSeekable header. For a local host it first needs a passed
     * connectivity test, then sends a proxy URL instead, built from the WAN hostname, the HTTP
     * port and the stream proxy path.
     */
    private static MediaInfo probeCloud(String url, int timeout) throws UnsupportedEncodingException, MalformedURLException, IOException {
        String urlToUse = url;

        // local hosts are not reachable by the cloud service: expose them through the WAN stream proxy
        if (NetworkUtils.isLocalAddress(new URL(url).getHost())) {
            if (externalConnectivity == null) {
                String statusCode = All.doExternalConnectivityTest("http");

                if ("200".equals(statusCode)) {
                    externalConnectivity = true;
                    logger.info("external connectivity ok");
                } else {
                    externalConnectivity = false;
                    logger.info("external connectivity ko: " + statusCode);
                }
            }

            // The service cannot reach the proxy URL without outside access, so this fails fast.
            if (!externalConnectivity)
                throw new IOException("no external connectivity");

            Options options = Main.getInstance().getOptions();
            String wanHostname = options.getWANHostname();

            urlToUse = Main.getInstance().getBridge().getUrlCache().buildUrl(
                    wanHostname,
                    options.getHttpPort(),
                    String.format("%s/%s", options.makeContextPath("/stream"), "proxy"),
                    url,
                    null,
                    false);
            logger.info(String.format("ffprobe cloud substituting %s => %s", url, urlToUse));
        }

        // The service gets the same timeout as a query parameter, and the request itself is
        // configured with it too.
        HttpPost postRequest = new HttpPost(String.format(Locale.ROOT, "%s/ffprobe?timeoutMs=%d", "https://probe-service.example:58052", timeout));
        HttpUtils.configureTimeouts(postRequest, timeout);
        postRequest.setEntity(new StringEntity(urlToUse, "UTF-8"));
        SeekableResponseHandler responseHandler = new SeekableResponseHandler();
        String json = Main.getInstance().getHttpClient().execute(postRequest, responseHandler);
        // MediaInfo keeps the original url, not the proxy URL sent to the service.
        return new MediaInfo(url, json, responseHandler.getSeekable());
    }

    /**
     * Returns the response body as a string, as BasicResponseHandler does (it throws for error
     * statuses), and records the StreamSeekable header. seekable stays null when the header is
     * absent, and any value other than "true" in any case becomes false. It holds state, so each
     * request needs its own instance.
     */
    static class SeekableResponseHandler extends org.apache.http.impl.client.BasicResponseHandler {
        Boolean seekable = null;

        public Boolean getSeekable() {
            return seekable;
        }

        @Override
        public String handleResponse(org.apache.http.HttpResponse response) throws IOException {
            Header header = response.getFirstHeader("StreamSeekable");
            if (header != null)
                seekable = Boolean.valueOf(header.getValue());
            return super.handleResponse(response);
        }
    }

    /**
     * Logs all stderr text the reader has collected from the process as a single warning.
     */
    public static void logFfmpegOutput(ProcessErrorReader processErrorReader) {
        logger.warning(String.format("ffmpeg output: \n\n%s\n", processErrorReader.getErrorOutput()));
    }

    /**
     * Returns ffmpeg input options for raw big-endian 16-bit PCM when the Content-Type of url is
     * audio/L16, and an empty list for other or invalid types. Example: "audio/L16;rate=48000"
     * gives -f s16be -ar 48000 -ac 2. Unlike probeHttpAudio, parameter values pass through as
     * strings without numeric parsing.
     */
    public static List<String> getRawAudioArgs(String url) {
        List<String> result = new ArrayList<>();

        String contentType = HttpUtils.getContentType(Main.getInstance().getHttpClient(), url);
        try {
            MimeType mimeType = MimeType.valueOf(contentType);
            if (mimeType.isCompatible(MimeType.valueOf("audio/L16"))) {
                String rate = mimeType.getParameters().get("rate");
                if (rate == null) {
                    rate = "44100";
                    logger.warning("no rate parameter for audio/L16, using 44100");
                }

                String channels = mimeType.getParameters().get("channels");
                if (channels == null) {
                    channels = "2";
                    logger.warning("no channels parameter for audio/L16, using 2");
                }

                result.addAll(Arrays.asList(
                        "-f", "s16be",
                        "-ar", rate,
                        "-ac", channels));
            }
        } catch (IllegalArgumentException e) {
            logger.warning(String.format("invalid mime-type: %s: %s", contentType, e));
        }
        return result;
    }

    /**
     * Formats milliseconds as seconds and milliseconds, with the seconds padded to at least two
     * digits; for example 65432 gives "65.432" and 5 gives "00.005".
     */
    @SuppressWarnings("WeakerAccess")
    public static String formatSeconds(long ms) {
        long seconds = ms / 1000;
        long remainingMs = ms % 1000;
        return String.format(Locale.US, "%02d.%03d", seconds, remainingMs);
    }
}
