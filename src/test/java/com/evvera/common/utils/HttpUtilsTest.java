/*
 * Runs the HTTP helpers against a local JDK HttpServer, started fresh for each test on a free
 * loopback port. Every path answers with the five-byte body "hello" and an Accept-Ranges header,
 * but only /file gets status 200 and all others get 404.
 */
package com.evvera.common.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

import org.apache.http.client.HttpClient;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class HttpUtilsTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private HttpServer server;
    private String base;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port, which base reads back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "hello".getBytes("UTF-8");
            // The 404 still carries the body, so download has to judge by status and not by
            // whether bytes arrived.
            int status = exchange.getRequestURI().getPath().equals("/file") ? 200 : 404;
            exchange.getResponseHeaders().add("Accept-Ranges", "bytes");
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadWritesTheBodyAndA404LeavesNoFile() throws Exception {
        HttpClient client = HttpUtils.createClient(null);
        File ok = new File(tmp.getRoot(), "ok");
        assertTrue(HttpUtils.download(client, ok, new URI(base + "/file")));
        assertEquals("hello", new String(Files.readAllBytes(ok.toPath()), "UTF-8"));

        File missing = new File(tmp.getRoot(), "missing");
        // The 404 must yield false and leave no file behind, not an empty or partial one.
        assertFalse(HttpUtils.download(client, missing, new URI(base + "/nothing")));
        assertFalse(missing.exists());
    }

    @Test
    public void headersOfARangeCapableResource() {
        HttpClient client = HttpUtils.createClient(null);
        // 5 is the byte length of "hello" as declared in the response headers.
        assertEquals(Long.valueOf(5), HttpUtils.getContentLength(client, base + "/file", 2000));
        assertTrue(HttpUtils.supportsRanges(client, base + "/file", 2000));
    }
}
