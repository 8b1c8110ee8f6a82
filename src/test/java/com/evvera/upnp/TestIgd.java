package com.evvera.upnp;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Debian's miniupnpd as the LAN's router (an IGD v1 on v0, its WAN side on v1), its port mappings
 * kept as nftables rules of the namespace. Runs inside ../shared/netns-run.sh.
 */
public class TestIgd {
    private static final String NAT_CHAIN = "prerouting_miniupnpd";
    private final File out;
    private final Process process;

    public TestIgd(File dir) throws Exception {
        File rules = new File(dir, "rules.nft");
        Files.write(rules.toPath(), String.join("\n", "table inet filter {}", "delete table inet filter", "table inet filter {",
                "chain forward { type filter hook forward priority 0; policy accept; jump miniupnpd; }", "chain miniupnpd { }",
                "chain prerouting { type nat hook prerouting priority -100; policy accept; jump " + NAT_CHAIN + "; }",
                "chain postrouting { type nat hook postrouting priority 100; policy accept; jump postrouting_miniupnpd; }",
                "chain " + NAT_CHAIN + " { }", "chain postrouting_miniupnpd { }", "}", "").getBytes(StandardCharsets.UTF_8));
        run("nft", "-f", rules.getPath());
        File conf = new File(dir, "miniupnpd.conf");
        // ext_ip: an address of the public kind, without which miniupnpd refuses every mapping
        Files.write(conf.toPath(), String.join("\n", "ext_ifname=v1", "listening_ip=v0", "ext_ip=1.2.3.4", "enable_natpmp=no",
                "secure_mode=no", "force_igd_desc_v1=yes", "uuid=3d3cec3a-8cf0-11e0-98ee-001a6bd2d07b",
                "allow 1024-65535 10.99.0.0/24 1024-65535", "deny 0-65535 0.0.0.0/0 0-65535", "").getBytes(StandardCharsets.UTF_8));
        out = new File(dir, "miniupnpd.out");
        process = new ProcessBuilder("miniupnpd", "-d", "-4", "-f", conf.getPath(), "-P", new File(dir, "pid").getPath())
                .redirectErrorStream(true).redirectOutput(out).start();
        for (int i = 0; !new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8).contains("HTTP listening"); i++) {
            if (i == 40 || !process.isAlive())
                throw new IllegalStateException("miniupnpd did not start");
            Thread.sleep(250);
        }
    }

    static String run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0)
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        return output;
    }

    /**
     * The forwarding rules of the mappings, one a line ("... dport 58050 dnat ip to 10.99.0.1:58050 # handle 5").
     */
    public String mappings() throws Exception {
        return run("nft", "-a", "list", "chain", "inet", "filter", NAT_CHAIN);
    }

    public void stop() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
