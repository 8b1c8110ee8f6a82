/*
 * Starts minidlna, a LAN jUPnP service with three test content directories and the program, all
 * once for the whole class. The program starts with a configuration that hides one directory, caps
 * audio at 192 kbps and sets a WAN host name. The tests then go through the Super Media Server,
 * either with jUPnP browse calls or with SOAP requests sent by curl through the web server's /dev
 * proxy. They check the root list, the stream URLs and protocolInfo, search, access control on the
 * description, WAN URLs and the error for a vanished server. The static superServer field is set
 * by findSuperServer and read by every helper that browses, so findSuperServer has to run first.
 */
package com.evvera.bubbleupnpserver.server.mediaserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.eclipse.jetty.util.security.Password;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionException;
import org.jupnp.model.types.UDN;

import com.evvera.bubbleupnpserver.server.AppConstants;
import com.evvera.bubbleupnpserver.server.TestServer;
import com.evvera.upnp.TestContentDirectory;
import com.evvera.upnp.TestMiniDlna;
import com.evvera.upnp.TestUpnp;
import com.evvera.upnp.mediaserver.MediaServer;
import com.evvera.upnp.utils.didl.DIDLItem;
import com.evvera.upnp.utils.didl.DIDLLite;
import com.evvera.upnp.utils.didl.DIDLObject;
import com.evvera.upnp.utils.didl.Resource;

/**
 * The Super Media Server over minidlna and test media servers, its description and stream URLs.
 * Runs inside ../shared/netns-run.sh.
 */
public class SuperMediaServerTest {
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * The program's web server address as seen on the test network; stream URLs handed to LAN
     * clients start with it.
     */
    static final String WEB = "http://10.99.0.1:58050";
    // items whose resources test the bitrate cap of 192 kbps
    static final String DIDL = "<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" "
            + "xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">" + item(1, "no bitrate", "audio/mpeg", "") + item(2, "mp3 256", "audio/mpeg", "256000")
            + item(3, "mp3 128", "audio/mpeg", "128000") + item(4, "aac 320", "audio/mp4", "40000") + item(5, "flac 800", "audio/x-flac", "100000") + "</DIDL-Lite>";
    /**
     * These fields are set in start and released in stop, and all tests share them.
     */
    static TestMiniDlna miniDlna;
    static UpnpService upnpService;
    static TestContentDirectory library, leaving;
    static TestServer server;
    static MediaServer superServer;

    static String item(int id, String title, String mimeType, String bitrate) {
        return String.format("<item id=\"%d\" parentID=\"0\" restricted=\"1\"><dc:title>%s</dc:title><upnp:class>object.item.audioItem.musicTrack</upnp:class>"
                + "<res protocolInfo=\"http-get:*:%s:*\"%s>http://10.99.0.2:9/%d</res></item>", id, title, mimeType,
                bitrate.isEmpty() ? "" : " bitrate=\"" + bitrate + "\"", id);
    }

    /**
     * Order matters: the directories are in the registry before the program starts, and the wait
     * for 3 root entries stands for minidlna plus the two exported libraries.
     */
    @BeforeClass
    public static void start() throws Exception {
        miniDlna = new TestMiniDlna(tmp.newFolder("minidlna"));
        upnpService = TestUpnp.start();
        library = new TestContentDirectory("Test Library", DIDL, 5);
        leaving = new TestContentDirectory("Leaving Library", DIDL, 5);
        TestContentDirectory hidden = new TestContentDirectory("Hidden Library", DIDL, 5);
        for (TestContentDirectory directory : Arrays.asList(library, leaving, hidden))
            upnpService.getRegistry().addDevice(directory.device);
        // The WAN host name set here is what givesNonLanClientsUrlsOnTheWanHost expects in URLs
        // for non-LAN clients.
        server = start(tmp.newFolder("data"), false, hidden, "-wanHostname", "wan-host.test");
        findSuperServer(upnpService, 3);
    }

    /**
     * The program with credentials tester/secret, a bitrate cap of 192 kbps and the hidden server
     * not exported.
     */
    static TestServer start(File dataDir, boolean losslessOnly, TestContentDirectory hidden, String... options) throws Exception {
        String udn = hidden.device.getIdentity().getUdn().getIdentifierString();
        Files.write(new File(dataDir, "configuration.xml").toPath(), String.format("<settings><login>tester</login><password>%s</password>"
                + "<devices class=\"java.util.ArrayList\"><device udn=\"%s\"><exported>false</exported></device></devices>"
                + "<superServerMaxAudioBitrate>192</superServerMaxAudioBitrate><superServerMaxAudioBitrateLosslessOnly>%s</superServerMaxAudioBitrateLosslessOnly>"
                + "</settings>", Password.obfuscate("secret"), udn, losslessOnly).getBytes(StandardCharsets.UTF_8));
        return TestServer.start(dataDir, options);
    }

    /**
     * Waits until the control point knows the Super Media Server and its root lists this many
     * servers.
     */
    static void findSuperServer(UpnpService upnpService, int servers) throws Exception {
        // The Super Media Server is picked out by the UDN that UDN.uniqueSystemIdentifier gives
        // for AppConstants.packageName, and the result is stored in the static field that every
        // browse helper uses.
        superServer = new MediaServer(upnpService.getControlPoint(), TestUpnp.waitForDevice(upnpService,
                d -> d.getIdentity().getUdn().equals(UDN.uniqueSystemIdentifier(AppConstants.packageName))));
        // Polls every 500 ms, up to 40 times (20 s). If the count is never reached, the method
        // returns without failing and leaves the test's assertions to catch it.
        for (int i = 0; i < 40 && rootTitles().size() < servers; i++)
            Thread.sleep(500);
    }

    @AfterClass
    public static void stop() throws Exception {
        // Stopped in reverse order of start, with the program first.
        server.stop();
        upnpService.shutdown();
        miniDlna.stop();
    }

    static List<String> rootTitles() throws Exception {
        List<String> titles = new ArrayList<String>();
        for (DIDLObject object : browse("0").didl.getObjects())
            titles.add(object.getTitle());
        return titles;
    }

    static MediaServer.BrowseResult browse(String id) throws Exception {
        // All browsing goes through the static superServer, so a call made before findSuperServer
        // fails with a NullPointerException.
        return superServer.browse(null, null, id, true, "*", 0, 100, "", 20000);
    }

    /**
     * Returns the first root object with that exact title, or throws an AssertionError that names
     * the missing title.
     */
    static String rootId(String title) throws Exception {
        for (DIDLObject object : browse("0").didl.getObjects())
            if (object.getTitle().equals(title))
                return object.getId();
        throw new AssertionError(title + " not at the root");
    }

    /**
     * URL of each resource by item title, as the Super Media Server lists them.
     */
    static Map<String, Resource> resources(DIDLLite didl) {
        // Keyed by title, so an item that repeats a title replaces the earlier one; only the first
        // resource of each item is kept.
        Map<String, Resource> result = new HashMap<String, Resource>();
        for (DIDLItem item : didl.getItems())
            result.put(item.getTitle(), item.getResources().get(0));
        return result;
    }

    /**
     * A SOAP action sent with curl to the Super Media Server through the web server's /dev proxy.
     */
    static String soap(String action, String arguments, String... curlOptions) throws Exception {
        // The control URL goes through the web server's /dev/<udn> proxy rather than to the device
        // directly, so the proxy's checks on credentials and user agent apply.
        String controlUrl = String.format("%s/dev/%s/svc/upnp-org/ContentDirectory/action", WEB, superServer.getDevice().getIdentity().getUdn().getIdentifierString());
        List<String> command = new ArrayList<String>(Arrays.asList("curl", "-s", "-H", "Content-Type: text/xml; charset=\"utf-8\"",
                "-H", "SOAPACTION: \"urn:schemas-upnp-org:service:ContentDirectory:1#" + action + "\"", "--data",
                "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\">"
                        + "<s:Body><u:" + action + " xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\">" + arguments + "</u:" + action + "></s:Body></s:Envelope>"));
        // Extra curl options, such as -u, -A or --interface, come after the request body and
        // before the URL.
        command.addAll(Arrays.asList(curlOptions));
        command.add(controlUrl);
        Process process = new ProcessBuilder(command).start();
        String body = IOUtils.toString(process.getInputStream(), "UTF-8");
        process.waitFor();
        // The Result element carries the DIDL-Lite as escaped XML. Unescaping the whole body lets
        // callers find raw tags such as <DIDL-Lite> and <dc:title>.
        return StringEscapeUtils.unescapeXml(body);
    }

    /**
     * getResponseCode returns 401 and 403 without throwing, so access control can be checked by
     * the code alone.
     */
    static int status(String url, String userAgent, String credentials) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        if (credentials != null)
            connection.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString(credentials.getBytes("UTF-8")));
        return connection.getResponseCode();
    }

    static String probe(String url) throws Exception {
        // stderr is merged into the output, so a probe that fails returns ffprobe's error text
        // instead of codec lines.
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "stream=codec_name", "-of", "compact", url).redirectErrorStream(true).start();
        String out = IOUtils.toString(process.getInputStream(), "UTF-8");
        process.waitFor();
        return out;
    }

    @Test
    public void listsExportedServersAndBrowsesIntoPlayableStreams() throws Exception {
        List<String> titles = rootTitles();
        assertTrue(titles.toString(), titles.containsAll(Arrays.asList(TestMiniDlna.NAME, "Test Library", "Leaving Library")));
        // The hidden library is in the LAN registry but not exported, so it must not appear at the
        // root.
        assertFalse(titles.contains("Hidden Library"));

        String miniDlnaRoot = rootId(TestMiniDlna.NAME);
        String folders = null;
        for (DIDLObject object : browse(miniDlnaRoot).didl.getObjects())
            if (object.getTitle().equals("Browse Folders"))
                folders = object.getId();
        // Children of the minidlna entry are expected to share its id prefix, with "/0" replaced
        // by "/". If no "Browse Folders" entry was found, folders is null and this line fails the
        // test.
        assertTrue(folders.startsWith(miniDlnaRoot.replace("/0", "/")));
        Map<String, Resource> tracks = resources(browse(folders).didl);
        Resource mp3 = tracks.get("Sine Song"), flac = tracks.get("Flac Song");
        // Stream URLs are the web address, /stream/audio/, 32 lowercase hex characters and the
        // source's extension.
        assertTrue(mp3.getURI(), mp3.getURI().matches(WEB + "/stream/audio/[0-9a-f]{32}\\.mp3"));
        assertTrue(probe(mp3.getURI()).contains("codec_name=mp3"));
        // the flac goes over the cap: transcoded to MP3
        assertTrue(flac.getURI(), flac.getURI().matches(WEB + "/stream/audio/[0-9a-f]{32}\\.flac\\?bitrate=192"));
        // The transcoded resource announces the MP3 MIME type and DLNA profile, even though its
        // URL keeps .flac.
        assertTrue(flac.getProtocolInfo().startsWith("http-get:*:audio/mpeg:DLNA.ORG_PN=MP3"));
        assertTrue(probe(flac.getURI()).contains("codec_name=mp3"));
    }

    @Test
    public void capsBitratesOverTheLimitOrUnknown() throws Exception {
        Map<String, Resource> tracks = resources(browse(rootId("Test Library")).didl);
        // A resource with no bitrate is capped, because its rate can't be shown to be under 192.
        assertTrue(tracks.get("no bitrate").getURI().endsWith(".mp3?bitrate=192"));
        // an MP3's reported bitrate counts in bits
        assertTrue(tracks.get("mp3 256").getURI().endsWith(".mp3?bitrate=192"));
        // 128000 read as bits is 128 kbps, under 192, so the URL stays plain and the next line
        // shows the protocolInfo passes through unchanged.
        assertTrue(tracks.get("mp3 128").getURI().endsWith(".mp3"));
        assertEquals("http-get:*:audio/mpeg:*", tracks.get("mp3 128").getProtocolInfo());
        // Only the query is checked for the AAC. Its 40000 must count as more than 192 kbps, as it
        // does when read as bytes per second: 40000 × 8 = 320 kbps.
        assertTrue(tracks.get("aac 320").getURI().endsWith("?bitrate=192"));
        assertTrue(tracks.get("flac 800").getURI().endsWith(".flac?bitrate=192"));
    }

    static String searchSine(String containerId) throws Exception {
        return soap("Search", "<ContainerID>" + containerId + "</ContainerID><SearchCriteria>dc:title contains \"Sine\"</SearchCriteria><Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex><RequestedCount>10</RequestedCount><SortCriteria></SortCriteria>", "-u", "tester:secret", "-A", "foobar2000");
    }

    @Test
    public void searchesEachServer() throws Exception {
        // Container 0 searches every server. Only minidlna has a title containing "Sine", because
        // none of the DIDL titles does.
        String found = searchSine("0");
        // 12 is the length of "</DIDL-Lite>", so the substring ends right after the closing tag.
        DIDLLite didl = DIDLLite.create(found.substring(found.indexOf("<DIDL-Lite"), found.indexOf("</DIDL-Lite>") + 12));
        assertEquals(1, didl.getCount());
        assertEquals("Sine Song", didl.getItems().get(0).getTitle());
        // The found item carries an id inside the minidlna entry and a stream URL of this web
        // server, not the source server's own URL.
        assertTrue(didl.getItems().get(0).getId().startsWith(rootId(TestMiniDlna.NAME).replace("/0", "/")));
        assertTrue(didl.getItems().get(0).getFirstURI().startsWith(WEB + "/stream/audio/"));
        // inside one server's container, that server is searched under its own id
        String scoped = searchSine(rootId(TestMiniDlna.NAME));
        assertTrue(scoped, scoped.contains("<dc:title>Sine Song</dc:title>"));
    }

    @Test
    public void describesItselfToFoobar2000WithCredentials() throws Exception {
        String description = WEB + "/SuperMediaServer/DeviceDescription.xml";
        // Requests without credentials or with wrong ones get 401.
        assertEquals(401, status(description, "foobar2000/1.3", null));
        assertEquals(401, status(description, "foobar2000/1.3", "tester:wrong"));
        // Correct credentials still get 403 with the curl user agent, so both the credentials and
        // a foobar2000 user agent are needed for the 200 below.
        assertEquals(403, status(description, "curl", "tester:secret"));
        assertEquals(200, status(description, "foobar2000/1.3", "tester:secret"));
        // The same rules allow the description through the /dev proxy.
        assertEquals(200, status(WEB + "/dev/" + superServer.getDevice().getIdentity().getUdn().getIdentifierString() + "/desc", "foobar2000/1.3", "tester:secret"));
    }

    @Test
    public void givesNonLanClientsUrlsOnTheWanHost() throws Exception {
        String arguments = "<ObjectID>" + rootId("Test Library") + "</ObjectID><BrowseFlag>BrowseDirectChildren</BrowseFlag><Filter>*</Filter>"
                + "<StartingIndex>0</StartingIndex><RequestedCount>10</RequestedCount><SortCriteria></SortCriteria>";
        assertTrue(soap("Browse", arguments, "-u", "tester:secret", "-A", "foobar2000", "--interface", "198.51.100.7")
                .contains(">http://wan-host.test:58050/stream/audio/"));
        assertTrue(soap("Browse", arguments, "-u", "tester:secret", "-A", "foobar2000").contains(">" + WEB + "/stream/audio/"));
    }

    @Test
    public void reportsAServerThatDisappearedBetweenTwoBrowses() throws Exception {
        // The id is taken while the library is still listed, and the browse below proves it works
        // before the device goes away.
        String id = rootId("Leaving Library");
        assertEquals(5, browse(id).didl.getCount());
        upnpService.getRegistry().removeDevice(leaving.device);
        // Waits up to 10 s for the root list to drop the removed server; the browse after it must
        // fail whether or not the wait ran out.
        for (int i = 0; i < 40 && rootTitles().contains("Leaving Library"); i++)
            Thread.sleep(250);
        try {
            browse(id);
            // fail() throws an AssertionError, which the catch below does not take, so a browse
            // that succeeds fails the test.
            fail();
        } catch (ActionException e) {
            assertEquals(701, e.getErrorCode());
        }
    }
}
