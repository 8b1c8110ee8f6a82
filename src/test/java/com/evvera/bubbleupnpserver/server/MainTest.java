package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The program from its start. Runs inside ../shared/netns-run.sh.
 */
public class MainTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static int status(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            return connection.getResponseCode();
        } finally {
            connection.disconnect();
        }
    }

    @Test
    public void startsServesAndStopsCleanly() throws Exception {
        TestServer server = TestServer.start(tmp.getRoot());
        assertTrue(new File(tmp.getRoot(), "configuration.xml").exists());
        // no admin page is installed: the web server answers, with 404
        assertEquals(404, status("http://10.99.0.1:58050/"));
        assertEquals(404, status("http://127.0.0.1:58050/"));
        server.stop();
        assertTrue(server.log().contains("main thread shut down"));
        assertTrue(new String(Files.readAllBytes(new File(tmp.getRoot(), "BubbleUPnPServer.log.0").toPath())).contains("starting"));
    }
}
