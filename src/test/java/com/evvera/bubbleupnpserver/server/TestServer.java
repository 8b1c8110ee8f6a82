package com.evvera.bubbleupnpserver.server;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The program started the way launch.sh starts it, in a JVM of its own, on this machine's v0
 * address. Runs inside ../shared/netns-run.sh.
 */
public class TestServer {
    public final File dataDir;
    private final File log;
    private final Process process;

    private TestServer(File dataDir, String crashReportUrl, String... options) throws Exception {
        this.dataDir = dataDir;
        dataDir.mkdirs();
        log = new File(dataDir, "server.out");
        List<String> command = new ArrayList<String>(Arrays.asList("java", "-Dorg.jupnp.network.useInterfaces=v0",
                "-DcrashReportUrl=" + crashReportUrl, "-cp", System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")),
                Main.class.getName(), "-dataDir", dataDir.getPath()));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(log).start();
    }

    /**
     * Starts the program and waits until its web server answers on 127.0.0.1.
     */
    public static TestServer start(File dataDir, String... options) throws Exception {
        return startReporting(dataDir, "http://127.0.0.1:9/report", options);
    }

    /**
     * Starts the program with its crash reports going to crashReportUrl.
     */
    public static TestServer startReporting(File dataDir, String crashReportUrl, String... options) throws Exception {
        TestServer server = new TestServer(dataDir, crashReportUrl, options);
        int index = Arrays.asList(options).indexOf("-httpPort");
        int port = index == -1 ? 58050 : Integer.parseInt(options[index + 1]);
        for (int i = 0; i < 240; i++) {
            try (Socket socket = new Socket("127.0.0.1", port)) {
                return server;
            } catch (IOException e) {
                if (!server.process.isAlive())
                    throw new AssertionError("server ended:\n" + server.log());
                Thread.sleep(250);
            }
        }
        throw new AssertionError("web server not up:\n" + server.log());
    }

    public String log() throws Exception {
        return new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
    }

    public void waitForLog(String text, int seconds) throws Exception {
        for (int i = 0; i < seconds * 4; i++) {
            if (log().contains(text))
                return;
            if (!process.isAlive())
                throw new AssertionError("server ended:\n" + log());
            Thread.sleep(250);
        }
        throw new AssertionError("not in the log after " + seconds + " s: " + text + "\n" + log());
    }

    public long pid() {
        return process.pid();
    }

    /**
     * Whether the program ends by itself within the given time.
     */
    public boolean exited(int seconds) throws Exception {
        return process.waitFor(seconds, java.util.concurrent.TimeUnit.SECONDS);
    }

    /**
     * Stops the program as SIGTERM does and returns its exit code.
     */
    public int stop() throws Exception {
        process.destroy();
        return process.waitFor();
    }
}
