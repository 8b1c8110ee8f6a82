package com.evvera.bubbleupnpserver.server.servlets;

import static com.evvera.upnp.TestMiniDlna.ffmpeg;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipInputStream;

import javax.crypto.Cipher;

import org.apache.commons.io.IOUtils;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.DefaultServlet;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.util.io.HexBin;

import com.evvera.bubbleupnpserver.server.TestServer;
import com.evvera.bubbleupnpserver.server.UrlHashCache;
import com.evvera.common.utils.crypto.AesCipher;

/**
 * The streaming jobs of the program's web server, on media made with ffmpeg and served by a
 * local HTTP server. Runs inside ../shared/netns-run.sh.
 */
public class StreamServletsTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The program's web address; each stream URL the tests request starts with it.
     */
    static final String WEB = "http://10.99.0.1:58050";
    static Server upstream;
    static String media;
    static UrlHashCache keys;
    static TestServer server;

    @BeforeClass
    public static void start() throws Exception {
        File dir = tmp.newFolder("media");
        // The non-ASCII artist tag is what the ffprobe JSON check in
        // extractsSubtitlesAndProbesEncryptedUrls looks for.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=8", "-metadata", "artist=Ärtist 日本", "-b:a", "128k", new File(dir, "a.mp3").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=duration=8", "-ar", "48000", "-metadata", "title=Flac Song", new File(dir, "a.flac").getPath());
        // 200 s is long enough for the stream to still be active while the stats are read during a
        // single playback.
        ffmpeg("-f", "lavfi", "-i", "sine=duration=200", "-ac", "2", new File(dir, "long.wav").getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=duration=6:size=320x240", "-f", "lavfi", "-i", "sine=duration=6", "-c:v", "libx264",
                "-preset", "ultrafast", "-pix_fmt", "yuv420p", "-c:a", "aac", new File(dir, "v.mp4").getPath());
        Files.write(new File(dir, "s.srt").toPath(), "1\n00:00:01,000 --> 00:00:03,000\nHello subtitle\n".getBytes(StandardCharsets.UTF_8));
        // -map 0 takes the MP4's video and audio and -map 1 the subtitle, so the subtitle becomes
        // stream index 2, the index that /extractsub and the zip entry name use.
        ffmpeg("-i", new File(dir, "v.mp4").getPath(), "-i", new File(dir, "s.srt").getPath(), "-map", "0", "-map", "1", "-c", "copy",
                "-c:s", "srt", new File(dir, "v.mkv").getPath());
        ffmpeg("-f", "lavfi", "-i", "testsrc=size=400x200", "-frames:v", "1", new File(dir, "plain.jpg").getPath());
        byte[] jpeg = Files.readAllBytes(new File(dir, "plain.jpg").toPath());
        // an EXIF APP1 segment whose orientation 6 turns the image by 90 degrees
        byte[] app1 = HexBin.stringToBytes("ffe10022457869660000" + "4d4d002a00000008" + "0001" + "011200030000000100060000" + "00000000");
        // The segment goes after the first two bytes, the JPEG start marker, so it comes before
        // every other segment of the image.
        Files.write(new File(dir, "exif.jpg").toPath(), concat(Arrays.copyOf(jpeg, 2), app1, Arrays.copyOfRange(jpeg, 2, jpeg.length)));

        // Port 0 lets the system pick a free port, which is read back from the connector to build
        // media.
        upstream = new Server(new InetSocketAddress("10.99.0.1", 0));
        ServletContextHandler context = new ServletContextHandler();
        context.setResourceBase(dir.getPath());
        context.addServlet(DefaultServlet.class, "/");
        upstream.setHandler(context);
        upstream.start();
        media = "http://10.99.0.1:" + upstream.getConnectors()[0].getLocalPort() + "/";

        File dataDir = tmp.newFolder("data");
        // Every served file's URL is encoded into the cache file and saved with reset before the
        // program starts, so the program can decode the hashes that stream() produces.
        keys = new UrlHashCache(new File(dataDir, "urlcache.dat"));
        for (String name : dir.list())
            keys.encodeUrl(media + name);
        keys.reset();
        // -enableStreamProxyRequestLog makes the program log the proxied request headers, which
        // the Range check at the end of proxiesRangesWithDlnaHeadersAndCountsStreams relies on.
        server = TestServer.start(dataDir, new String[] { "-x264preset", "ultrafast", "-enableStreamProxyRequestLog" });
        // The provider is registered before any test calls encrypt.
        Security.addProvider(new BouncyCastleProvider());
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
        upstream.stop();
    }

    /**
     * Each part is appended by growing the array with copyOf and copying into the new tail. For
     * example, parts of 2, 36 and n − 2 bytes give an array of n + 36 bytes.
     */
    static byte[] concat(byte[]... parts) {
        byte[] result = new byte[0];
        for (byte[] part : parts) {
            int length = result.length;
            result = Arrays.copyOf(result, length + part.length);
            System.arraycopy(part, 0, result, length, part.length);
        }
        return result;
    }

    /**
     * The extension is everything after the first dot. For example, stream("audio", "a.flac")
     * gives WEB/stream/audio/<hash>.flac, where the hash comes from encodeUrl on the same cache.
     */
    static String stream(String type, String name) throws IOException {
        return String.format("%s/stream/%s/%s.%s", WEB, type, keys.encodeUrl(media + name), name.substring(name.indexOf('.') + 1));
    }

    static HttpURLConnection get(String url, String... headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Redirects are not followed so that the chromecast test can read the 302 and its
        // Location. Headers come as name-value pairs, and an odd count throws on the last index.
        connection.setInstanceFollowRedirects(false);
        for (int i = 0; i < headers.length; i += 2)
            connection.setRequestProperty(headers[i], headers[i + 1]);
        return connection;
    }

    static int status(String url, String... headers) throws IOException {
        HttpURLConnection connection = get(url, headers);
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    static File download(HttpURLConnection connection) throws IOException {
        // The file lives under the class rule's folder, so it is removed with it.
        File file = File.createTempFile("out", null, tmp.getRoot());
        try (InputStream in = connection.getInputStream()) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /**
     * What ffprobe reads in a file: its format name, then codec, size and rate of each stream.
     */
    static String probe(File file, String... inputOptions) throws Exception {
        List<String> command = new ArrayList<String>(Arrays.asList("ffprobe", "-v", "error"));
        // Input options come before the file so that they describe the input; raw s16be needs its
        // format, rate and channels to be read at all.
        command.addAll(Arrays.asList(inputOptions));
        command.addAll(Arrays.asList("-show_entries", "format=format_name,duration:stream=codec_name,width,height,sample_rate,channels",
                "-of", "compact", file.getPath()));
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = IOUtils.toString(process.getInputStream(), "UTF-8");
        process.waitFor();
        return out;
    }

    static String encrypt(String url) throws Exception {
        // Reads the private cipher of AesCipher.create(128) by reflection and hex-encodes the
        // result. The endpoints in the chromecast and subtitle tests are expected to decode such
        // URLs.
        Field field = AesCipher.class.getDeclaredField("encryptCipher");
        field.setAccessible(true);
        return HexBin.bytesToString(((Cipher) field.get(AesCipher.create(128))).doFinal(url.getBytes("UTF-8")));
    }

    @Test
    public void transcodesAudioToEachFormat() throws Exception {
        String flac = stream("audio", "a.flac");
        // A bitrate of 128 gives MP3 and keeps the source's 48 kHz rate.
        assertTrue(probe(download(get(flac + "?bitrate=128"))).contains("codec_name=mp3|sample_rate=48000"));
        // A bitrate of 64 switches the codec to Vorbis.
        assertTrue(probe(download(get(flac + "?bitrate=64"))).contains("codec_name=vorbis"));
        assertTrue(probe(download(get(flac + "?format=ogg"))).contains("codec_name=vorbis"));
        assertTrue(probe(download(get(flac + "?format=flac&samplerate=44100"))).contains("codec_name=flac|sample_rate=44100|channels=2"));
        HttpURLConnection l16 = get(flac + "?format=s16be");
        assertEquals("audio/L16;rate=44100;channels=2", l16.getContentType());
        // Raw PCM has no header, so ffprobe is told its layout; a duration of 8.0 matches the 8 s
        // source.
        assertTrue(probe(download(l16), "-f", "s16be", "-ar", "44100", "-ac", "2").contains("duration=8.0"));
        // WAV: a header of its own, then the PCM padded to a fixed estimate
        HttpURLConnection wav = get(flac + "?format=s16le");
        // 500000044 is the 44-byte header plus 500000000 bytes of padded PCM.
        assertEquals(500000044L, wav.getContentLengthLong());
        try (InputStream in = wav.getInputStream()) {
            assertEquals("RIFF", new String(IOUtils.toByteArray(in, 4), "US-ASCII"));
        }
        wav.disconnect();

        // Bitrates that are not accepted, a non-numeric bitrate, and flac without a samplerate
        // give 412. An unknown format or an unknown hash gives 404.
        assertEquals(412, status(flac + "?bitrate=100"));
        assertEquals(412, status(flac + "?bitrate=abc"));
        assertEquals(412, status(flac + "?format=flac"));
        assertEquals(404, status(flac + "?format=xyz"));
        assertEquals(404, status(WEB + "/stream/audio/0123456789abcdef0123456789abcdef.mp3?bitrate=128"));
    }

    @Test
    public void seekableTranscodeIsCachedUnderItsFormat() throws Exception {
        // With seekable=1 the transcode is kept, so the second request returns the same bytes and
        // can serve ranges.
        String url = stream("audio", "a.flac") + "?format=flac&samplerate=44100&seekable=1";
        File first = download(get(url));
        HttpURLConnection cached = get(url);
        assertEquals("audio/x-flac", cached.getContentType());
        assertArrayEquals(Files.readAllBytes(first.toPath()), Files.readAllBytes(download(cached).toPath()));
        HttpURLConnection range = get(url, "Range", "bytes=1000-");
        assertEquals(206, range.getResponseCode());
        // A range starting at byte 1000 returns the file's length minus 1000 bytes.
        assertEquals(first.length() - 1000, download(range).length());
        assertTrue(probe(first).contains("codec_name=flac|sample_rate=44100|channels=2"));

        // wav is streamed with its audio whatever seekable says
        HttpURLConnection wav = get(stream("audio", "a.flac") + "?format=s16le&seekable=1");
        try (InputStream in = wav.getInputStream()) {
            // The 44-byte header plus 20000 bytes are read, and the PCM part must not be all
            // zeros.
            byte[] start = IOUtils.toByteArray(in, 44 + 20000);
            assertFalse(Arrays.equals(new byte[20000], Arrays.copyOfRange(start, 44, start.length)));
        }
        wav.disconnect();

        // the cached L16 answer keeps the type of the first one
        String l16 = stream("audio", "a.mp3") + "?format=s16be&seekable=1";
        download(get(l16));
        // The second, cached request must carry the same L16 type that the first answer had.
        assertEquals("audio/L16;rate=44100;channels=2", get(l16).getContentType());
    }

    @Test
    public void transcodesVideoToMatroskaAndMpegts() throws Exception {
        String mp4 = stream("video", "v.mp4");
        HttpURLConnection mkv = get(mp4 + "?format=matroska");
        assertEquals("video/x-matroska", mkv.getContentType());
        // (?s) lets .* cross line breaks, so the probe must list h264 at 320x240, then MP3 audio,
        // then the matroska format.
        assertTrue(probe(download(mkv)).matches("(?s).*codec_name=h264\\|width=320\\|height=240.*codec_name=mp3.*matroska.*"));
        HttpURLConnection ts = get(mp4 + "?format=mpegts&ss=2");
        assertEquals("video/MP2T", ts.getContentType());
        String probed = probe(download(ts));
        // ss=2 on the 6 s source leaves about 4 s, so the duration must start with 4.
        assertTrue(probed, probed.matches("(?s).*codec_name=h264.*format_name=mpegts\\|duration=4\\.\\d+.*"));
    }

    @Test
    public void scalesImagesAndTurnsExifRotatedOnes() throws Exception {
        // The getcontentFeatures.dlna.org request header asks for the contentFeatures.dlna.org
        // response header checked below.
        HttpURLConnection plain = get(stream("image", "plain.jpg") + "?w=100", "getcontentFeatures.dlna.org", "1");
        assertEquals("image/jpeg", plain.getContentType());
        assertTrue(plain.getHeaderField("contentFeatures.dlna.org").contains("DLNA.ORG_PN=JPEG"));
        // w=100 on the 400x200 source keeps the aspect ratio: 100x50.
        assertTrue(probe(download(plain)).contains("width=100|height=50"));
        // The orientation in the EXIF segment swaps the sides, so the same w=100 gives 100x200.
        assertTrue(probe(download(get(stream("image", "exif.jpg") + "?w=100"))).contains("width=100|height=200"));
        assertTrue(probe(download(get(stream("image", "plain.jpg")))).contains("width=400|height=200"));
        // the server keeps none of the scaled images it wrote open
        for (File fd : new File("/proc/" + server.pid() + "/fd").listFiles())
            assertFalse(fd.getCanonicalPath().endsWith(".jpg"));
    }

    @Test
    public void proxiesRangesWithDlnaHeadersAndCountsStreams() throws Exception {
        // Bytes 100 to 199 are 100 bytes, and Content-Range carries the source file's total
        // length.
        HttpURLConnection range = get(stream("audio", "a.mp3"), "Range", "bytes=100-199", "getcontentFeatures.dlna.org", "1");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 100-199/" + new File(tmp.getRoot(), "media/a.mp3").length(), range.getHeaderField("Content-Range"));
        assertEquals("Streaming", range.getHeaderField("transferMode.dlna.org"));
        assertTrue(range.getHeaderField("contentFeatures.dlna.org").startsWith("DLNA.ORG_PN=MP3"));
        byte[] source = Files.readAllBytes(new File(tmp.getRoot(), "media/a.mp3").toPath());
        assertArrayEquals(Arrays.copyOfRange(source, 100, 200), Files.readAllBytes(download(range).toPath()));

        HttpURLConnection playing = get(stream("audio", "long.wav"));
        InputStream in = playing.getInputStream();
        // Reading part of the body keeps the long stream open while the stats count it.
        in.read(new byte[1000]);
        assertTrue(stats().contains("active audio streams: 1"));
        in.close();
        playing.disconnect();
        // After the close, the stats are polled every 250 ms for up to 10 s until the count drops
        // to 0.
        for (int i = 0; i < 40 && !stats().contains("active audio streams: 0"); i++)
            Thread.sleep(250);
        assertTrue(stats().contains("active audio streams: 0"));
        // The request log written under -enableStreamProxyRequestLog shows the Range header of the
        // proxied request.
        assertTrue(server.log().contains("Range: bytes=100-199"));
    }

    static String stats() throws IOException {
        return IOUtils.toString(new URL(WEB + "/stats"), "UTF-8");
    }

    /**
     * Threads of the server waiting in a scheduled executor's queue.
     */
    static int scheduledThreads() throws Exception {
        Process process = new ProcessBuilder("jstack", String.valueOf(server.pid())).start();
        // split with limit -1 keeps trailing empty strings, so n occurrences give n + 1 parts,
        // even when the text ends with a match.
        return IOUtils.toString(process.getInputStream(), "UTF-8").split("DelayedWorkQueue.take", -1).length - 1;
    }

    @Test
    public void chromecastRedirectsRemuxesOrTranscodesToWav() throws Exception {
        // The baseline count is compared with a second count at the end of the test.
        int scheduled = scheduledThreads();
        String cast = WEB + "/chromecast/transcode?url=";
        // A plain URL whose source is already MP3 is answered with a 302 that points back at the
        // source.
        HttpURLConnection redirect = get(cast + media + "a.mp3&ext=mp3");
        assertEquals(302, redirect.getResponseCode());
        assertEquals(media + "a.mp3", redirect.getHeaderField("Location"));

        // An encrypted MKV URL asked for as avi comes back remuxed into Matroska with its h264 and
        // aac streams.
        HttpURLConnection remux = get(cast + encrypt(media + "v.mkv") + "&ext=avi");
        assertEquals("video/x-matroska", remux.getContentType());
        assertTrue(probe(download(remux)).matches("(?s).*codec_name=h264.*codec_name=aac.*matroska.*"));

        // 8 s of 48 kHz stereo: a 44-byte header and 1536000 bytes of PCM
        HttpURLConnection wav = get(cast + media + "a.flac&ext=flac");
        assertEquals("audio/wav", wav.getContentType());
        // 8 s × 48000 samples × 2 channels × 2 bytes is 1536000, plus the 44-byte header.
        assertEquals(1536044, wav.getContentLengthLong());
        File wavFile = download(wav);
        assertEquals(1536044, wavFile.length());
        assertTrue(probe(wavFile).contains("codec_name=pcm_s16le|sample_rate=48000|channels=2"));
        // 192044 is the header plus 192000 bytes, one second of PCM, so the answer is 206 and runs
        // to byte 1536043.
        HttpURLConnection range = get(cast + media + "a.flac&ext=flac", "Range", "bytes=192044-");
        assertEquals(206, range.getResponseCode());
        assertEquals("bytes 192044-1536043/1536044", range.getHeaderField("Content-Range"));
        // A range starting at byte 20, inside the 44-byte header, is refused with 416.
        assertEquals(416, status(cast + media + "a.flac&ext=flac", "Range", "bytes=20-"));
        // Without ext the endpoint answers 404.
        assertEquals(404, status(WEB + "/chromecast/transcode?url=" + media + "a.flac"));
        // the probes' watchdogs are gone with them
        assertEquals(scheduled, scheduledThreads());
    }

    @Test
    public void extractsSubtitlesAndProbesEncryptedUrls() throws Exception {
        // a parameter that fails to decrypt leaves the next one intact
        assertEquals(500, status(WEB + "/ffprobe?url=00112233445566778899aabbccddeeff"));
        String mkv = encrypt(media + "v.mkv");
        // index=2 is the subtitle stream that the -map options put third in v.mkv.
        String srt = IOUtils.toString(new URL(WEB + "/extractsub?index=2&url=" + mkv), "UTF-8");
        assertTrue(srt, srt.contains("Hello subtitle"));
        try (ZipInputStream zip = new ZipInputStream(new URL(WEB + "/extractallsubs?url=" + mkv).openStream())) {
            // The zip names each entry by its stream index.
            assertEquals("2", zip.getNextEntry().getName());
            assertTrue(IOUtils.toString(zip, "UTF-8").contains("Hello subtitle"));
        }
        String json = IOUtils.toString(new URL(WEB + "/ffprobe?url=" + encrypt(media + "a.mp3")), "UTF-8");
        // The JSON keeps the non-ASCII artist tag exactly as it was written.
        assertTrue(json, json.contains("\"artist\": \"Ärtist 日本\""));

        assertEquals(404, status(WEB + "/extractsub?url=" + mkv));
        assertEquals(404, status(WEB + "/extractallsubs"));
        assertEquals(404, status(WEB + "/ffprobe"));
        assertEquals(404, status(WEB + "/ffprobe?url=" + encrypt("file:///etc/passwd")));
    }
}
