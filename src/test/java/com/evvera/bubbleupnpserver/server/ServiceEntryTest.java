package com.evvera.bubbleupnpserver.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.boris.winrun4j.AbstractService;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The Windows-service entry, driven the way the service host drives it. Runs inside
 * ../shared/netns-run.sh.
 */
public class ServiceEntryTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The host's part, in a JVM of its own: it builds the service object, runs serviceMain on a
     * thread of its own and hands a stop request on when a line comes in.
     */
    public static void main(String[] args) throws Exception {
        Main service = new Main();
        Thread serviceThread = new Thread(() -> {
            try {
                service.serviceMain(args);
            } catch (Exception e) {
                e.printStackTrace();
            }
        });
        serviceThread.start();
        System.in.read();
        service.serviceRequest(AbstractService.SERVICE_CONTROL_STOP);
        serviceThread.join();
    }

    static String read(File file) throws Exception {
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void serviceRunsUntilTheHostStopsIt() throws Exception {
        File dataDir = tmp.newFolder("data");
        Process host = new ProcessBuilder("java", "-Dorg.jupnp.network.useInterfaces=v0", "-DcrashReportUrl=http://127.0.0.1:9/report",
                "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")), ServiceEntryTest.class.getName(),
                "-dataDir", dataDir.getPath()).redirectErrorStream(true).redirectOutput(new File(dataDir, "host.out")).start();
        try {
            // a service logs to its file only
            File log = new File(dataDir, "BubbleUPnPServer.log.0");
            for (int i = 0; !read(log).contains("started discovery maintenance task"); i++) {
                assertTrue(read(new File(dataDir, "host.out")), i < 240 && host.isAlive());
                Thread.sleep(250);
            }
            assertEquals(404, MainTest.status("http://10.99.0.1:58050/"));

            host.getOutputStream().write('\n');
            host.getOutputStream().flush();
            assertTrue(host.waitFor(30, TimeUnit.SECONDS));
            assertEquals(0, host.exitValue());
            assertTrue(read(log).contains("Service Request: 1"));
            assertTrue(read(log).contains("shutdown complete"));
        } finally {
            host.destroyForcibly();
        }
    }
}
