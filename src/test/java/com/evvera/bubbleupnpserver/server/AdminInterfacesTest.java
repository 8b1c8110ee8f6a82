/*
 * Drives the running program's admin interfaces over the network, the way its clients do. start
 * builds the LAN (minidlna, a jUPnP stack holding a test renderer), launches the program on a
 * temporary data folder and opens a RequestFactory client. The tests share these statics and run
 * in name order, so later tests rely on earlier ones. For example, the WAN hostname set in t4 is
 * expected after the restart in u1, the renderer removed in t8 is gone for good, and u2 ends the
 * process. Changes are checked through the program's answers, its log and the substrings of
 * configuration.xml.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.jupnp.model.meta.Device;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;
import org.jupnp.UpnpService;

import com.evvera.bubbleupnpserver.shared.AllRequest;
import com.evvera.bubbleupnpserver.shared.BridgeRequestFactory;
import com.evvera.bubbleupnpserver.shared.MediaServerClientDeviceProxy;
import com.evvera.bubbleupnpserver.shared.MediaServerDeviceOptionsProxy;
import com.evvera.bubbleupnpserver.shared.MediaServerDeviceOptionsRequest;
import com.evvera.bubbleupnpserver.shared.OptionsProxy;
import com.evvera.bubbleupnpserver.shared.RendererClientDeviceProxy;
import com.evvera.bubbleupnpserver.shared.RendererDeviceOptionsProxy;
import com.evvera.bubbleupnpserver.shared.RendererDeviceOptionsRequest;
import com.evvera.bubbleupnpserver.shared.VideoTranscodeProfileProxy;
import com.evvera.bubbleupnpserver.shared.VideoTranscodeProfileRequest;
import com.evvera.upnp.TestMiniDlna;
import com.evvera.upnp.TestRenderer;
import com.evvera.upnp.TestUpnp;
import com.google.web.bindery.event.shared.SimpleEventBus;
import com.google.web.bindery.requestfactory.shared.Receiver;
import com.google.web.bindery.requestfactory.shared.Request;
import com.google.web.bindery.requestfactory.shared.ServerFailure;
import com.google.web.bindery.requestfactory.vm.RequestFactorySource;
import com.google.web.bindery.requestfactory.vm.testing.UrlRequestTransport;

/**
 * The admin interfaces of the running program, called as the admin client and the mobile client
 * call them: RequestFactory at /gwtRequest, comet at /comet, XML-RPC at /xmlrpc; and the offline
 * answers of the maker's Internet services. Minidlna and a test renderer are the LAN. Runs inside
 * ../shared/netns-run.sh; the methods run in name order on one program.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class AdminInterfacesTest {
    /**
     * The tests assert that the port in this base URL, 58050, is the one the program reports.
     */
    static final String BASE = "http://10.99.0.1:58050";
    /**
     * This name is used to find the renderer in device lists, and with " (OpenHome)" appended, its
     * OpenHome twin on the LAN.
     */
    static final String RENDERER = "Admin Test Renderer";

    /**
     * Holds the minidlna folder and the program's data folder; the folder is removed after the
     * class.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    static TestMiniDlna miniDlna;
    static UpnpService lan;
    static TestRenderer renderer;
    static TestServer server;
    static BridgeRequestFactory rf;

    /**
     * The order matters: the renderer is added to the LAN registry before the program starts, and
     * the client is created only once the program is up.
     */
    @BeforeClass
    public static void start() throws Exception {
        miniDlna = new TestMiniDlna(tmp.newFolder("minidlna"));
        lan = TestUpnp.start();
        renderer = new TestRenderer(RENDERER);
        lan.getRegistry().addDevice(renderer.device);
        server = TestServer.start(tmp.newFolder("data"));
        rf = requestFactory();
    }

    /**
     * The admin client's entry to the program, over HTTP.
     */
    static BridgeRequestFactory requestFactory() throws Exception {
        // RequestFactorySource builds the client in the JVM, and UrlRequestTransport posts its
        // requests to /gwtRequest.
        BridgeRequestFactory requestFactory = RequestFactorySource.create(BridgeRequestFactory.class);
        requestFactory.initialize(new SimpleEventBus(), new UrlRequestTransport(new URL(BASE + "/gwtRequest")));
        return requestFactory;
    }

    @AfterClass
    public static void stop() throws Exception {
        // Each part is checked for null because start may have failed before creating it.
        if (server != null)
            server.stop();
        if (lan != null)
            lan.shutdown();
        if (miniDlna != null)
            miniDlna.stop();
    }

    /**
     * Fires a request and returns its answer; a server failure fails the test.
     */
    static <T> T call(Request<T> request) {
        // Slot 0 holds the answer and slot 1 the failure message, since the anonymous receiver
        // cannot assign locals. They are read as soon as fire returns, so this relies on the
        // transport having called the receiver by then.
        Object[] result = new Object[2];
        request.fire(new Receiver<T>() {
            @Override
            public void onSuccess(T response) {
                result[0] = response;
            }

            @Override
            public void onFailure(ServerFailure error) {
                result[1] = error.getMessage();
            }
        });
        if (result[1] != null)
            fail("server failure: " + result[1]);
        // The unchecked cast is sound because only onSuccess, whose argument is typed T, writes
        // slot 0.
        @SuppressWarnings("unchecked")
        T response = (T) result[0];
        return response;
    }

    static String config() throws Exception {
        // The whole configuration file is read as UTF-8 so that tests can look for XML fragments
        // in it.
        return new String(Files.readAllBytes(new File(server.dataDir, "configuration.xml").toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Asks again, for at most 30 s, until an item of the answer matches.
     */
    static <T> T waitFor(Supplier<Request<List<T>>> request, Predicate<T> match) throws Exception {
        // Up to 60 rounds with 500 ms between them make about 30 s. Each round fires a fresh
        // request from the supplier instead of reusing one.
        for (int i = 0; i < 60; i++) {
            for (T item : call(request.get()))
                if (match.test(item))
                    return item;
            Thread.sleep(500);
        }
        throw new AssertionError("not listed");
    }

    @Test
    public void t1_optionsAndNoIgd() throws Exception {
        OptionsProxy options = call(rf.all().getOptions());
        assertEquals(58050, options.getHttpPort());
        assertEquals("10.99.0.1", options.getLANIPAddress());
        assertEquals("0.8.2", options.getVersion());
        assertEquals("Admin", options.getLogin());
        assertTrue(options.isAudioTranscodingAvailable());
        // No router is present on the test network, so the program logs that it found no IGD.
        assertTrue(server.log().contains("IGD connection service not found"));
    }

    @Test
    public void t2_internetServicesAnswerOffline() throws Exception {
        // The offline answers below must all come back in under 20 s in total, measured from here.
        long start = System.currentTimeMillis();
        assertEquals("Not connected to the Internet", call(rf.all().doExternalConnectivityTest("http")));
        assertTrue(server.log().contains("No WAN IP Address found"));
        assertNull(call(rf.all().checkForNewVersion()));
        assertFalse(call(rf.all().getOptions()).getHasExpired());

        // Once a WAN hostname is set, the http test tries the external server and reports that it
        // cannot reach it.
        call(rf.all().setWANHostname("wan.example"));
        assertTrue(call(rf.all().doExternalConnectivityTest("http")).startsWith("cannot reach external server to perform test"));
        // no keystore: the HTTPS connector's error is the answer
        String https = call(rf.all().doExternalConnectivityTest("https"));
        // The https answer must be error text: not empty, not a bare status number, and not the
        // unreachable message from the http case.
        assertFalse(https.isEmpty() || https.matches("\\d+") || https.startsWith("cannot reach"));
        assertTrue(System.currentTimeMillis() - start < 20000);
    }

    @Test
    public void t3_devicesAndTheirOptions() throws Exception {
        // with("options") makes the nested options proxy come back with each device.
        MediaServerClientDeviceProxy mediaServer = waitFor(() -> rf.all().getMediaServerDevices().with("options"),
                d -> TestMiniDlna.NAME.equals(d.getFriendlyName()));
        RendererClientDeviceProxy rendererProxy = waitFor(() -> rf.all().getRendererDevices().with("options"),
                d -> RENDERER.equals(d.getFriendlyName()));
        // Minidlna is exported by default.
        assertTrue(mediaServer.getOptions().getIsExported());

        MediaServerDeviceOptionsRequest serverContext = rf.mediaServerDeviceOptionsRequest();
        MediaServerDeviceOptionsProxy serverOptions = serverContext.edit(mediaServer.getOptions());
        // Turning export off and proxying on makes the program announce a device named after
        // minidlna with " proxy" appended.
        serverOptions.setIsExported(false);
        serverOptions.setIsProxyfied(true);
        call(serverContext.persist().using(serverOptions));
        assertTrue(config().contains("<exported>false</exported>"));
        Device proxy = TestUpnp.waitForDevice(lan, TestMiniDlna.NAME + " proxy");
        // The server is fetched again so that the next edit starts from the options just
        // persisted.
        mediaServer = waitFor(() -> rf.all().getMediaServerDevices().with("options"), d -> TestMiniDlna.NAME.equals(d.getFriendlyName()));
        serverContext = rf.mediaServerDeviceOptionsRequest();
        serverOptions = serverContext.edit(mediaServer.getOptions());
        serverOptions.setIsProxyfied(false);
        call(serverContext.persist().using(serverOptions));
        // Polls up to 40 times at 250 ms, about 10 s, for the proxy device to leave the LAN
        // registry.
        for (int i = 0; i < 40 && lan.getRegistry().getDevice(proxy.getIdentity().getUdn(), true) != null; i++)
            Thread.sleep(250);
        assertNull(lan.getRegistry().getDevice(proxy.getIdentity().getUdn(), true));

        RendererDeviceOptionsRequest rendererContext = rf.rendererDeviceOptionsRequest();
        RendererDeviceOptionsProxy rendererOptions = rendererContext.edit(rendererProxy.getOptions());
        // Enabling OpenHome makes the program announce the renderer again under its name with "
        // (OpenHome)" appended.
        rendererOptions.setOpenHomeEnable(true);
        call(rendererContext.persist().using(rendererOptions));
        assertTrue(config().contains("<openHomeEnable>true</openHomeEnable>"));
        TestUpnp.waitForDevice(lan, RENDERER + " (OpenHome)");
    }

    @Test
    public void t4_settingsLandInConfiguration() throws Exception {
        // The surrounding spaces are trimmed before the hostname is stored.
        call(rf.all().setWANHostname(" home.example "));
        call(rf.all().setX264Preset("veryfast"));
        call(rf.all().setEnableAVTranscoding(false));
        String config = config();
        assertTrue(config.contains("<wanHostname>home.example</wanHostname>"));
        assertTrue(config.contains("<x264preset>veryfast</x264preset>"));
        // The setting is stored inverted: enabling transcoding with false writes disable = true.
        assertTrue(config.contains("<disableAudioVideoTranscoding>true</disableAudioVideoTranscoding>"));

        // calculated properties sent with the client's copy of the options are not written
        AllRequest context = rf.all();
        // Edits made to the client's copy of the options in a context that fires only
        // setFirstRunDone must not reach the file.
        OptionsProxy options = context.edit(call(rf.all().getOptions()));
        options.setX264Preset("placebo");
        options.setWANHostname("other.example");
        call(context.setFirstRunDone());
        // The file must equal the earlier text with only firstRun flipped, which assumes it was
        // still true before this call.
        assertEquals(config.replace("<firstRun>true</firstRun>", "<firstRun>false</firstRun>"), config());
        assertEquals("veryfast", call(rf.all().getOptions()).getX264Preset());
    }

    @Test
    public void t5_videoTranscodeProfiles() throws Exception {
        VideoTranscodeProfileRequest context = rf.videoTranscodeProfileRequest();
        // A new profile is created in the context, and persist returns it with its id.
        VideoTranscodeProfileProxy profile = context.create(VideoTranscodeProfileProxy.class);
        profile.setName("Small");
        profile.setArgs("-s 320x240");
        VideoTranscodeProfileProxy saved = call(context.persist().using(profile));
        assertTrue(config().contains("<args>-s 320x240</args>"));
        List<VideoTranscodeProfileProxy> profiles = call(rf.all().getVideoTranscodeProfiles());
        // Exactly one profile exists, and it is the one just saved.
        assertEquals(1, profiles.size());
        assertEquals(saved.getId(), profiles.get(0).getId());

        call(rf.videoTranscodeProfileRequest().remove().using(profiles.get(0)));
        assertTrue(call(rf.all().getVideoTranscodeProfiles()).isEmpty());
        assertFalse(config().contains("<args>-s 320x240</args>"));
    }

    /**
     * HTTP status of /stats for a client at a non-LAN address, with Digest credentials if given.
     */
    static String remoteStatus(String... credentials) throws Exception {
        // Curl binds a second, non-LAN address, discards the body and prints only the HTTP status
        // code.
        String[] command = { "curl", "-s", "-o", "/dev/null", "-w", "%{http_code}", "--interface", "198.51.100.7", BASE + "/stats" };
        if (credentials.length > 0) {
            // The array grows by three to take the Digest option, the user flag and the
            // user:password pair.
            command = java.util.Arrays.copyOf(command, command.length + 3);
            System.arraycopy(new String[] { "--digest", "-u", credentials[0] }, 0, command, command.length - 3, 3);
        }
        Process curl = new ProcessBuilder(command).start();
        String status = new String(curl.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // The output is read before waiting, so curl cannot block on a full pipe.
        curl.waitFor();
        return status;
    }

    @Test
    public void t6_credentialsApplyAtOnce() throws Exception {
        // A non-LAN client without credentials is refused.
        assertEquals("401", remoteStatus());
        // The new credentials take effect without a restart: a wrong password still gets 401, and
        // the right one gets 200.
        call(rf.all().setCredentials("admin2", "secret2"));
        assertEquals("401", remoteStatus("admin2:wrong"));
        assertEquals("200", remoteStatus("admin2:secret2"));
        assertTrue(config().contains("<login>admin2</login>"));
    }

    @Test
    public void t7_xmlRpcServerInfo() throws Exception {
        XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
        config.setServerURL(new URL(BASE + "/xmlrpc"));
        XmlRpcClient client = new XmlRpcClient();
        client.setConfig(config);
        // The call goes to the XML-RPC endpoint with no arguments and returns a map of server
        // facts.
        Map<?, ?> info = (Map<?, ?>) client.execute("upnpbridge.getServerInfo", new Object[0]);
        assertEquals(58050, info.get("httpPort"));
        assertEquals(Boolean.FALSE, info.get("isTranscodingAllowed"));
        assertEquals(Boolean.FALSE, info.get("hasExpired"));
        try {
            // An unknown method must raise an XmlRpcException whose message names the method.
            client.execute("upnpbridge.noSuchCall", new Object[0]);
            fail();
        } catch (XmlRpcException e) {
            assertTrue(e.getMessage().contains("noSuchCall"));
        }
    }

    @Test
    public void t8_cometPushesRendererListChange() throws Exception {
        // The comet response is read in the background until the server closes it; comet.get
        // blocks until then.
        CompletableFuture<String> comet = CompletableFuture.supplyAsync(() -> {
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(BASE + "/comet").openConnection();
                try (InputStream in = connection.getInputStream()) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Waits until the comet session is registered before removing the renderer, so the push is
        // not missed.
        server.waitForLog("added comet session", 10);
        lan.getRegistry().removeDevice(renderer.device);
        // Removing the renderer must push exactly one rendererListChanged line and end the
        // response.
        assertEquals("{\"name\":\"rendererListChanged\"}\n", comet.get());
    }

    @Test
    public void u1_restartRebuildsTheStack() throws Exception {
        call(rf.all().restart());
        server.waitForLog("restarting server (web restart)", 10);
        // With split(..., -1), the length is the number of occurrences plus one. The loop waits
        // for a second "started discovery maintenance task", the first having come at launch, for
        // at most 120 × 250 ms.
        for (int i = 0; server.log().split("started discovery maintenance task", -1).length < 3; i++) {
            assertTrue(i < 120);
            Thread.sleep(250);
        }
        // The hostname set in t4 survives the restart, trimmed.
        assertEquals("home.example", call(rf.all().getOptions()).getWANHostname());
    }

    @Test
    public void u2_killStopsTheProcess() throws Exception {
        // After kill, the process must exit within the given limit and log that shutdown is
        // complete.
        call(rf.all().kill());
        assertTrue(server.exited(20));
        assertTrue(server.log().contains("shutdown complete"));
    }
}
