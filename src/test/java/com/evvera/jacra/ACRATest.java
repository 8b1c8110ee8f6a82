/*
 * Starts a loopback HttpServer as the report endpoint, points ACRA at it and reports one exception
 * silently. It then checks the single captured request: its method, its path ending in the
 * report's own REPORT_ID, its Basic credentials and the JSON fields of the body.
 */
package com.evvera.jacra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class ACRATest {

    @Test
    public void silentExceptionReachesTheReportServerAsJson() throws Exception {
        // Capacity one: the handler's add throws if a second request arrives before the first is
        // taken.
        BlockingQueue<String[]> received = new ArrayBlockingQueue<>(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream is = exchange.getRequestBody()) {
                is.transferTo(body);
            }
            received.add(new String[] { exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                    exchange.getRequestHeaders().getFirst("Authorization"), body.toString("UTF-8") });
            // 201 with length -1 sends no response body.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        // init may install its own default uncaught-exception handler, so the previous one is
        // saved here and put back in finally.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        try {
            ACRA.init("http://127.0.0.1:" + server.getAddress().getPort() + "/acra/report", "user", "pass", "0.8.2", 34);
            ACRA.handleSilentException(new IllegalStateException("boom"));

            // Waits up to ten seconds; on timeout poll returns null and the next line fails the
            // test.
            String[] request = received.poll(10, TimeUnit.SECONDS);
            JSONObject report = new JSONObject(request[3]);
            assertEquals("PUT", request[0]);
            assertEquals("/acra/report/" + report.getString("REPORT_ID"), request[1]);
            assertEquals("Basic dXNlcjpwYXNz", request[2]);
            assertEquals("true", report.getString("IS_SILENT"));
            assertEquals("0.8.2", report.getString("APP_VERSION_NAME"));
            assertTrue(report.getString("STACK_TRACE").contains("boom"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
            server.stop(0);
        }
    }
}
