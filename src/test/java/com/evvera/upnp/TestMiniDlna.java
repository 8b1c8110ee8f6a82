/*
 * Creates media and db folders and renders two five-second sine tones with ffmpeg: a tagged 128k
 * mp3 at 440 Hz and a flac at 660 Hz with only a title. It then writes a minidlna.conf that points
 * at those folders on interface v0 and port 8200, and launches minidlnad with its combined output
 * in minidlna.out; pid and stop let tests signal or end it.
 */
package com.evvera.upnp;

import java.io.File;
import java.nio.file.Files;

/**
 * Debian's minidlna as a LAN media server for tests, serving a folder of an mp3 and a flac made
 * with ffmpeg. Runs inside ../shared/netns-run.sh.
 */
public class TestMiniDlna {
    public static final String NAME = "TestMiniDLNA";
    private final Process process;

    public TestMiniDlna(File dir) throws Exception {
        File media = new File(dir, "media");
        File db = new File(dir, "db");
        media.mkdirs();
        db.mkdirs();
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=440:duration=5", "-metadata", "title=Sine Song", "-metadata", "artist=Test Artist",
                "-metadata", "album=Test Album", "-b:a", "128k", new File(media, "sine.mp3").getPath());
        ffmpeg("-f", "lavfi", "-i", "sine=frequency=660:duration=5", "-metadata", "title=Flac Song", new File(media, "tone.flac").getPath());
        File conf = new File(dir, "minidlna.conf");
        Files.write(conf.toPath(), String.join("\n", "media_dir=" + media, "db_dir=" + db, "log_dir=" + dir, "port=8200", "network_interface=v0",
                "friendly_name=" + NAME, "inotify=no", "notify_interval=30", "").getBytes("UTF-8"));
        process = new ProcessBuilder("minidlnad", "-d", "-R", "-f", conf.getPath(), "-P", new File(dir, "pid").getPath())
                .redirectErrorStream(true).redirectOutput(new File(dir, "minidlna.out")).start();
    }

    public static void ffmpeg(String... args) throws Exception {
        // Four fixed options come before the caller's arguments: error-level logging, and -y to
        // overwrite existing outputs, so a rerun in the same folder does not stop at a prompt.
        String[] command = new String[args.length + 4];
        command[0] = "ffmpeg";
        command[1] = "-loglevel";
        command[2] = "error";
        command[3] = "-y";
        System.arraycopy(args, 0, command, 4, args.length);
        if (new ProcessBuilder(command).inheritIO().start().waitFor() != 0)
            throw new IllegalStateException("ffmpeg failed");
    }

    public long pid() {
        return process.pid();
    }

    public void stop() throws InterruptedException {
        // destroy and then waitFor, so the process has exited before stop returns.
        process.destroy();
        process.waitFor();
    }
}
