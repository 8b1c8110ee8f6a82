/*
 * Runs the whole server through TestServer and checks start-up, option repair, access rules and
 * logging. The first test points the server's reports at a local HTTP receiver and inspects what
 * arrives and what gets logged. The second starts from a partial, faulty configuration and checks
 * the repaired values that are saved, and how the moved context path and the login rule answer.
 * The third calls Options.isRemoteIPAddress directly without a server. status and statusFrom are
 * shared helpers, and ExpirationFilterTest also uses status.
 */
package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

/**
 * The program from its start. Runs inside ../shared/netns-run.sh.
 */
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Returns the response code of a GET and disconnects in every case, also when reading the code
     * throws.
     */
    static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The status line of a GET sent from the given local address.
     */
    static String statusFrom(String localAddress, String path) throws Exception {
        try (Socket socket = new Socket()) {
            // Binding the local end to the given address makes the server see that address as the
            // client's, which changes its answer below.
            socket.bind(new InetSocketAddress(localAddress, 0));
            socket.connect(new InetSocketAddress("10.99.0.1", 58050));
            // HTTP/1.0 makes the server close the connection after answering, so readAllBytes
            // returns at the end of the response.
            socket.getOutputStream().write(("GET " + path + " HTTP/1.0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            // ISO-8859-1 maps each byte to one char, so any byte in the response decodes without
            // error.
            String response = new String(socket.getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            return response.substring(0, response.indexOf("\r\n"));
        }
    }

    @Test
    public void startsServesReportsAndStopsCleanly() throws Exception {
        // Each received report body is queued here for the test thread to poll.
        BlockingQueue<String> reports = new ArrayBlockingQueue<String>(20);
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", exchange -> {
            try (InputStream is = exchange.getRequestBody()) {
                reports.add(new String(is.readAllBytes(), StandardCharsets.UTF_8));
            }
            // A length of -1 sends the 201 with no body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        receiver.start();
        try {
            TestServer server = TestServer.startReporting(tmp.getRoot(), "http://127.0.0.1:" + receiver.getAddress().getPort() + "/report", "-logLevel", "FINE");
            assertTrue(new File(tmp.getRoot(), "configuration.xml").exists());
            // no admin page is installed: the web server answers, with 404
            assertEquals(404, status("http://10.99.0.1:58050/"));
            assertEquals(404, status("http://127.0.0.1:58050/"));
            // the hidden secrets fail to decrypt on start: that is reported silently
            String report = reports.poll(20, TimeUnit.SECONDS);
            assertTrue(report.contains("\"IS_SILENT\":\"true\"") && report.contains("BadPaddingException"));
            server.stop();
            assertTrue(server.log().contains("main thread shut down"));
            // stdout gets the records that the root logger's level lets through
            assertTrue(server.log().contains("] FINE     - "));
            assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "BubbleUPnPServer.log.0").toPath())).contains("bind interface"));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    public void optionsRepairContextPathLoggingAndLogin() throws Exception {
        Files.write(new File(tmp.getRoot(), "configuration.xml").toPath(),
                "<settings><httpsPort>0</httpsPort><thumbnailWidth>200</thumbnailWidth></settings>".getBytes(StandardCharsets.UTF_8));
        TestServer server = TestServer.start(tmp.getRoot(), "-webContextPath", "/x/", "-discoveryMaintenanceInterval", "10",
                "-wanHostname", "http:\\example.invalid:80", "-nologfile", "-logLevel", "WARNING");
        try {
            String saved = new String(Files.readAllBytes(new File(tmp.getRoot(), "configuration.xml").toPath()), StandardCharsets.UTF_8);
            // A zero httpsPort is replaced with 58051 on load, while a valid value such as
            // thumbnailWidth is kept as given.
            assertTrue(saved.contains("<httpsPort>58051</httpsPort>"));
            assertTrue(saved.contains("<thumbnailWidth>200</thumbnailWidth>"));
            // Before saving, the trailing slash of /x/ is dropped, the maintenance interval of 10
            // is raised to 300 and wanHostname loses its scheme and port.
            assertTrue(saved.contains("<webContextPath>/x</webContextPath>"));
            assertTrue(saved.contains("<discoveryMaintenanceInterval>300</discoveryMaintenanceInterval>"));
            assertTrue(saved.contains("<wanHostname>example.invalid</wanHostname>"));
            // With -nologfile no log file is written, and the WARNING level keeps the FINE
            // bind-interface line out of stdout.
            assertFalse(new File(tmp.getRoot(), "BubbleUPnPServer.log.0").exists());
            assertFalse(server.log().contains("bind interface"));

            assertEquals("HTTP/1.1 200 OK", statusFrom("10.99.0.1", "/x/stats"));
            // The same path asked from an address outside the LAN needs a login and gets 401.
            assertEquals("HTTP/1.1 401 Unauthorized", statusFrom("198.51.100.7", "/x/stats"));
            // The context path moved to /x, so the old root path is no longer served.
            assertEquals("HTTP/1.1 404 Not Found", statusFrom("10.99.0.1", "/stats"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void remoteAddressRule() throws Exception {
        // Options are loaded from the folder and filled in by hand, so no server is needed.
        Options options = Options.load(tmp.getRoot().getPath());
        options.setDiscoveredLANIPAddress("10.99.0.1");
        options.setNetmask("255.255.255.0");
        options.setLANGatewayIPAddress("10.99.0.254");
        assertFalse(options.isRemoteIPAddress("10.99.0.2"));
        assertFalse(options.isRemoteIPAddress("127.0.0.1"));
        assertTrue(options.isRemoteIPAddress("198.51.100.7"));
        assertTrue(options.isRemoteIPAddress("10.99.0.254"));
        assertTrue(options.isRemoteIPAddress(null));

        options.setDiscoveredLANIPAddress("198.51.100.1");
        assertFalse(options.isRemoteIPAddress("198.51.100.7"));
    }
}
