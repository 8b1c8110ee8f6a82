/*
 * Holds the server's settings, filled from command-line flags through args4j Option annotations
 * and from an XML file through Simple XML Element, ElementList and ElementMap annotations,
 * alongside runtime-only network, licence and transcoding state that is never written out. load
 * records the file path in a static field and reads the file, and Simple then calls commit, which
 * converts the log level, repairs out-of-range or outdated values and saves once if any changed.
 * Most setters rewrite the whole file through save, which bumps a modification counter that
 * callers test with hasInternalModification and consume with seenInternalModification. The
 * per-device option collections and transcode profiles are guarded by the instance monitor, while
 * the WAN address is resolved lazily over HTTP and DNS.
 */
package com.evvera.bubbleupnpserver.server;

import org.apache.http.client.methods.HttpGet;
import com.evvera.bubbleupnpserver.server.model.CalculatedField;
import com.evvera.bubbleupnpserver.server.model.MediaServerDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.RendererDeviceOptions;
import com.evvera.bubbleupnpserver.server.model.VideoTranscodeProfile;
import com.evvera.bubbleupnpserver.shared.FFMPEGCapabilities;
import com.evvera.common.utils.BitFlags;
import com.evvera.common.utils.HttpUtils;
import com.evvera.common.utils.IpAddressValidator;
import com.evvera.common.utils.NetworkUtils;
import com.evvera.jacra.ACRA;

import java.beans.PropertyChangeSupport;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.eclipse.jetty.util.security.Password;
import org.jupnp.model.meta.Device;
import org.kohsuke.args4j.Option;
import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.ElementMap;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;
import org.simpleframework.xml.core.Persist;
import org.simpleframework.xml.core.Persister;
import org.simpleframework.xml.stream.Format;

/**
 * Written under a settings root element; only fields with an Element, ElementList or ElementMap
 * annotation reach the file, so flags such as nologstdout, dataDir and logFileMaxSize come only
 * from the command line or their defaults.
 */
@Root(name="settings")
public class Options implements Serializable {
    private static final long serialVersionUID = 7267506921315624212L;

    private final static Logger log = Logger.getLogger(Options.class.getName());
    /**
     * Joined to the folder passed to load to form the full configuration path.
     */
    public static final String DEFAULT_FILENAME = "configuration.xml";

    /**
     * Static, so every instance's save writes the one file that load chose; save before any load
     * opens a null path, which throws inside save's try and is only logged.
     */
    private static String _fullFilename;

    /**
     * Simple's Persister also builds instances through this no-argument constructor when reading,
     * so the change support exists on loaded objects too.
     */
    public Options() {
        _propertyChangeSupport = new PropertyChangeSupport(this);
    }

    /**
     * No method in this class fires events on this support; it is handed out for other code to
     * register and fire on.
     */
    public PropertyChangeSupport getPropertyChangeSupport() {
        return _propertyChangeSupport;
    }

    @Option(required=false, name="-nologstdout", usage="Disable log output to stdout")
    private boolean nologstdout = false;

    @Option(required=false, name="-nologfile", usage="Disable log output to rotated files")
    @Element(required = false)
    private boolean nologfile = false;

    /**
     * 5242880 is 5 × 1024 × 1024 bytes; command line only, never persisted.
     */
    @Option(required=false, name="-logFileMaxSize", usage="Max log file size in byte")
    private int logFileMaxSize = 5242880;

    /**
     * An explicit address that overrides the discovered one in getLANIPAddress; commit clears it
     * when the stored version is 0.
     */
    @Option(required=false, name="-lanIp", metaVar = "<IP>", usage="Network interface IP address that the server will be bound to")
    @Element(required = false)
    private String lanIp;

    @Option(required=false, name="-dataDir", usage="Directory were configuration, log and data files are written")
    private String dataDir;

    @Option(required=false, name="-enableAccessLog", usage="Enable logging of stream requests to file in NCSA format (access_log.txt)")
    @Element(required = false)
    private boolean enableAccessLog = false;

    /**
     * commit strips a leading scheme and any port from this value; getWANHostname returns it in
     * preference to any reverse-DNS name.
     */
    @Option(required = false, name = "-wanHostname", usage = "Public hostname or IP address used to build stream URLs")
    @Element(required = false)
    private String wanHostname;

    @Option(required = false, name = "-httpPort", usage = "http port used for incoming connections")
    @Element(required = false)
    private int httpPort = 58050;

    @Option(required = false, name = "-httpsPort", usage = "https port used for incoming connections")
    @Element(required = false)
    private int httpsPort = 58051;

    @Option(required = false, name="-webRootDir", usage="Root directory of the web app files")
    @Element(required = false)
    private String webRootDir = "webapp";

    @Option(required=false, name="-webContextPath", usage="Root path of the web server and all generated URLs")
    @Element(required = false)
    private String webContextPath = "/";

    /**
     * Joins the context path with a path that starts with a slash, relying on commit having
     * trimmed a trailing slash from the context. With context "/" and path "/foo" the result is
     * "/foo"; with context "/srv" and path "/" it is "/srv"; with context "/srv" and path "/foo"
     * it is "/srv/foo". A null path throws.
     */
    public String makeContextPath(String path) {
        if (path.equals("/"))
            return webContextPath;

        if (webContextPath.equals("/"))
            return path;

        return webContextPath + path;
    }

    /**
     * Persisted as text under the logLevel element; only commit turns it into a Level, so
     * getLogLevel returns null on an instance that never went through commit, such as the defaults
     * load returns when the file is missing.
     */
    @Option(required = false, name="-logLevel", usage="Log level, one of: OFF, ALL, FINEST, FINER, FINE, CONFIG, INFO, WARNING, SEVERE")
    @Element(required = false, name = "logLevel")
    private String _logLevel = "INFO";

    /**
     * Derived from the string above; no annotation, so never read from or written to the file.
     */
    private Level logLevel;

    /**
     * Any value that is neither 0 nor at least 300 is raised by commit to 300, negatives included:
     * 120 becomes 300, -5 becomes 300, and 0 stays 0 to disable the check.
     */
    private static final int MIN_DISCOVERY_MAINTENANCE_INTERVAL = 300;
    @Option(required = false, name="-discoveryMaintenanceInterval", usage = "Interval in seconds to check for unresponding UPnP devices. Default: 300. Minimum value: 300. Set to 0 to disable")
    @Element(required=false)
    private int discoveryMaintenanceInterval = MIN_DISCOVERY_MAINTENANCE_INTERVAL;

    /**
     * Off by default; commit raises any non-zero value below 30 to 30, so 10 becomes 30 while 0
     * stays disabled.
     */
    private static final int MIN_BLAST_ALIVE_INTERVAL = 30;
    @Option(required = false, name="-blastAliveInterval", usage = "Interval in seconds to periodically blast alive messages for UPnP devices managed by the server. Needed with some clients failing to discover these devices. Default: 0 (disabled). Minimum value: 30. Set to 0 to disable")
    @Element(required=false)
    private int blastAliveInterval = 0;

    @Option(required=false, name="-enableStreamProxyRequestLog", usage="Enable logging of stream requests headers for debug purpose only")
    @Element(required = false)
    private boolean enableStreamProxyRequestLog = false;

    /**
     * Ordered from fastest to slowest encoding; compareX264Presets ranks presets by their position
     * in this list.
     */
    private static final List<String> x264Presets = Arrays.asList(
            "ultrafast", "superfast", "veryfast", "faster", "fast",
            "medium", "slow", "slower", "veryslow", "placebo");

    @Option(required=false, name="-x264preset", usage="Preset to use for H264 video encoding. One of: ultrafast, superfast, veryfast, faster, fast, medium, slow, slower, veryslow, placebo. Default: medium")
    @Element(required=false)
    private String x264preset = "medium";

    @Option(required=false, name="-disableAudioVideoTranscoding", usage="Disable all audio/video transcoding")
    @Element(required=false)
    private boolean disableAudioVideoTranscoding = false;

    @Option(required=false, name="-disableImageTranscoding", usage="Disable resizing of all images. May be necessary on memory constrained environments")
    @Element(required=false)
    private boolean disableImageTranscoding = false;

    @Option(required=false, name="-allowWANConfigurationUI", usage="Allow to configure the server from the Internet (web interface)")
    @Element(required=false)
    private boolean allowWANConfigurationUI = false;

    /**
     * commit resets only negative widths to 160; a width of 0 is kept.
     */
    private static final int DEFAULT_THUMBNAIL_WIDTH = 160;
    @Option(required=false, name="-thumbnailWidth", usage="Thumbnail width in pixel. Default: " + DEFAULT_THUMBNAIL_WIDTH)
    @Element(required=false)
    private int thumbnailWidth = DEFAULT_THUMBNAIL_WIDTH;

    @Option(required = false, name = "-useNumericIpInStreamURL", usage = "Use resolved numeric IP address instead of hostname in all stream URLs. Tweak required by some devices (Samsung TV) to accept to stream via tethering")
    @Element(required = false)
    private boolean useNumericIpInStreamURL = false;

    @Element(required = false)
    @Option(required = false, name="-transcodeHighResAudioToFLAC", usage = "Force transcoding of high-res audio to 44.1/16 or 48/16 FLAC")
    private boolean transcodeHighResAudioToFLAC = false;

    @Element(required = false)
    @Option(required = false, name="-transcodeAudioSeekable", usage = "Transcode audio files fully before serving the stream making them seekable at the expense of more delay between tracks. Requires a powerful CPU (PC)")
    private boolean transcodeAudioSeekable = false;

    /**
     * Command line only: without an Element annotation it is neither loaded from nor saved to the
     * file.
     */
    @Option(required=false, name="-enableChromecast", usage="Enable Chromecast transcoding support")
    private boolean _enableChromecast = true;

    /**
     * Values below the 10-second minimum are replaced by commit with the 30-second default, not
     * the minimum, so 5 becomes 30.
     */
    private static int MIN_FFPROBE_TIMEOUT_SEC = 10;
    private static int DEFAULT_FFPROBE_TIMEOUT_SEC = 30;

    @Element(required = false)
    @Option(required = false, name="-ffprobeTimeoutSec", usage = "ffprobe timeout in seconds")
    private int ffprobeTimeoutSec = DEFAULT_FFPROBE_TIMEOUT_SEC;

    /**
     * Values below 5 seconds are reset by commit to the 10-second default, so 3 becomes 10.
     */
    private static int MIN_ACCURATE_VIDEO_SEEK_SEC = 5;
    private static int DEFAULT_ACCURATE_VIDEO_SEEK_SEC = 10;

    @Element(required = false)
    @Option(required = false, name="-accurateVideoSeekSec", usage="time interval in seconds needed for accurate seeking in videos. Default: 10s")
    private int accurateVideoSeekSec = DEFAULT_ACCURATE_VIDEO_SEEK_SEC;

    /**
     * Returns only -1, 0 or 1 from the list positions. "fast" (index 4) against "slow" (index 6)
     * gives -1. A name not in the list, null included, gets index -1 and so ranks below
     * "ultrafast", and two unknown names compare equal.
     */
    static public int compareX264Presets(String p1, String p2) {
        int index1 = x264Presets.indexOf(p1);
        int index2 = x264Presets.indexOf(p2);

        if (index1 < index2)
            return -1;
        else if (index1 == index2)
            return 0;

        return 1;
    }

    @Element(required=false)
    private String login = "Admin", password = "OBF:1u2a1toa1w8v1tok1u30";
    @Element(required=false)
    private boolean allowWANConnections = true;
    /**
     * Schema marker read back from the file; persist sets it to 2 before every write, so only
     * files written earlier still carry 0 or 1, which commit migrates.
     */
    @Element(required=false)
    public int version = 2;
    @Element(required=false)
    public boolean firstRun = true;

    /**
     * Simple invokes this just before writing, so every saved file carries version 2.
     */
    @Persist
    public void persist() {
        version = 2;
    }

    /**
     * Simple invokes this after Persister.read fills the fields, so it runs on every successful
     * load but not on the defaults load returns for a missing or unreadable file. Each repair
     * below sets needSave, and a single save at the end rewrites the file.
     */
    @Commit
    public void commit() {
        logLevel = convertLogLevel(_logLevel);

        boolean needSave = false;

        // Version 0 files have both addresses discarded so they are discovered or resolved again
        // at runtime.
        if (version == 0) {
            lanIp = null;
            wanHostname = null;
            needSave = true;
        }

        // Valid ports are 1 to 65535; 0, negatives and 65536 or more fall back to 58050.
        if (httpPort <=0 || httpPort >= 65536) {
            log.warning(String.format("invalid http port (%s)...using default", httpPort));
            httpPort = 58050;
            needSave = true;
        }

        // Same range check for the https port, falling back to 58051.
        if (httpsPort <=0 || httpsPort >= 65536) {
            log.warning(String.format("invalid https port (%s)...using default", httpsPort));
            httpsPort = 58051;
            needSave = true;
        }

        if (wanHostname != null) {
            if (wanHostname.startsWith("http://") || wanHostname.startsWith("http:\\")) {
                wanHostname = wanHostname.substring(wanHostname.startsWith("http://") ? 7 : 6);
                needSave = true;
            }

            int colonIndex = wanHostname.indexOf(":");
            if (colonIndex != -1) {
                wanHostname = wanHostname.substring(0, colonIndex);
                needSave = true;
            }

            try {
                InetAddress.getByName(wanHostname);
            } catch (UnknownHostException ignored) {
            }
        }

        if (discoveryMaintenanceInterval != 0 && discoveryMaintenanceInterval < MIN_DISCOVERY_MAINTENANCE_INTERVAL) {
            discoveryMaintenanceInterval = MIN_DISCOVERY_MAINTENANCE_INTERVAL;
            needSave = true;
            log.warning(String.format("discovery maintenance interval must not be lower than %ds. Setting value to %ds", MIN_DISCOVERY_MAINTENANCE_INTERVAL, MIN_DISCOVERY_MAINTENANCE_INTERVAL));
        }

        // Only version 1 files that stored exactly 30 are reset to disabled; the version check
        // keeps an explicit 30 saved by a version 2 file.
        if (blastAliveInterval == 30 && version == 1) {
            blastAliveInterval = 0;
            needSave = true;
        }

        // Runs after the migration above, so a version 1 value of 30 that became 0 stays 0 rather
        // than being raised back to 30.
        if (blastAliveInterval != 0 && blastAliveInterval < MIN_BLAST_ALIVE_INTERVAL) {
            blastAliveInterval = MIN_BLAST_ALIVE_INTERVAL;
            needSave = true;
            log.warning(String.format("blast alive interval must not be lower than %ds. Setting value to %ds", MIN_BLAST_ALIVE_INTERVAL, MIN_BLAST_ALIVE_INTERVAL));
        }

        if (thumbnailWidth < 0) {
            thumbnailWidth = DEFAULT_THUMBNAIL_WIDTH;
            needSave = true;
        }

        // Removes one trailing slash so makeContextPath can append paths: "/srv/" becomes "/srv",
        // "/" is left alone, and "/srv//" becomes "/srv/".
        if (webContextPath.endsWith("/") && !webContextPath.equals("/")) {
            webContextPath = webContextPath.substring(0, webContextPath.length() - 1);
            needSave = true;
        }

        if (ffprobeTimeoutSec < MIN_FFPROBE_TIMEOUT_SEC) {
            ffprobeTimeoutSec = DEFAULT_FFPROBE_TIMEOUT_SEC;
            needSave = true;
        }

        if (accurateVideoSeekSec < MIN_ACCURATE_VIDEO_SEEK_SEC) {
            accurateVideoSeekSec = DEFAULT_ACCURATE_VIDEO_SEEK_SEC;
            needSave = true;
        }

        // The save also goes through persist, which writes version 2, so the version-based
        // migrations above do not run again on the next load.
        if (needSave)
            save();
    }

    /**
     * Matches exact upper-case names only; anything else, such as "info" or "DEBUG", falls back to
     * INFO.
     */
    private Level convertLogLevel(String levelStr) {
        if (levelStr.equals("OFF"))
            return Level.OFF;

        if (levelStr.equals("SEVERE"))
            return Level.SEVERE;

        if (levelStr.equals("WARNING"))
            return Level.WARNING;

        if (levelStr.equals("INFO"))
            return Level.INFO;

        if (levelStr.equals("CONFIG"))
            return Level.CONFIG;

        if (levelStr.equals("FINE"))
            return Level.FINE;

        if (levelStr.equals("FINER"))
            return Level.FINER;

        if (levelStr.equals("FINEST"))
            return Level.FINEST;

        if (levelStr.equals("ALL"))
            return Level.ALL;

        return Level.INFO;
    }

    @CalculatedField
    public boolean getTranscodeHighResAudioToFLAC() {
        return transcodeHighResAudioToFLAC;
    }

    /**
     * Per media server options, found by a linear scan on UDN in getMediaServerDeviceOptions;
     * entries keep the order they were added.
     */
    @ElementList(required = false)
    private List<MediaServerDeviceOptions> devices = new ArrayList<MediaServerDeviceOptions>();

    /**
     * Renderer options keyed by UDN, written with the key as a udn attribute.
     */
    @ElementMap(key="udn", attribute=true, required=false)
    private Map<String, RendererDeviceOptions> renderers = new HashMap<String, RendererDeviceOptions>();

    /**
     * A LinkedHashMap keeps insertion order, so getVideoTranscodeProfiles lists profiles in the
     * order they were read or added; each is keyed by its id.
     */
    @ElementMap(key="uuid", attribute=true, required=false)
    private Map<String, VideoTranscodeProfile> videoTranscodeProfiles = new LinkedHashMap<String, VideoTranscodeProfile>();

    public int getLogFileMaxSize() {
        return logFileMaxSize;
    }

    @Element(required = false)
    private int superServerMaxAudioBitrate = 320;

    @Element(required = false)
    private boolean superServerMaxAudioBitrateLosslessOnly = true;

    public int getSuperServerMaxAudioBitrate() {
        return superServerMaxAudioBitrate;
    }

    /**
     * Like the other setters that call save, every call rewrites the whole configuration file.
     */
    public void setSuperServerMaxAudioBitrate(int superServerMaxAudioBitrate) {
        this.superServerMaxAudioBitrate = superServerMaxAudioBitrate;
        save();
    }

    public boolean getSuperServerMaxAudioBitrateLosslessOnly() {
        return superServerMaxAudioBitrateLosslessOnly;
    }

    public void setSuperServerMaxAudioBitrateLosslessOnly(boolean superServerMaxAudioBitrateLosslessOnly) {
        this.superServerMaxAudioBitrateLosslessOnly = superServerMaxAudioBitrateLosslessOnly;
        save();
    }


    public void setTranscodeHighResAudioToFLAC(boolean transcodeHighResAudioToFLAC) {
        this.transcodeHighResAudioToFLAC = transcodeHighResAudioToFLAC;
        save();
    }

    public Level getLogLevel() {
        return logLevel;
    }


    public int getDiscoveryMaintenanceInterval() {
        return discoveryMaintenanceInterval;
    }

    public int getBlastAliveInterval() {
        return blastAliveInterval;
    }

    public boolean getAllowWANConfigurationUI() {
        return allowWANConfigurationUI;
    }

    public boolean getAllowWANConnections() {
        return allowWANConnections;
    }

    public void setAllowWANConnections(boolean allow) {
        allowWANConnections = allow;
        save();
    }


    public void setAllowWANConfigurationUI(boolean allow) {
        allowWANConfigurationUI = allow;
        save();
    }

    /**
     * A configured hostname is returned as is, after a one-time attempt to resolve it into wanIp;
     * failure is only logged and the name is still returned. Without one, the cached reverse-DNS
     * name is used, and if that is also missing the two HTTP lookups run on the calling thread,
     * each with a 5000 ms timeout. The result stays null if both fail, so later calls retry the
     * lookups.
     */
    @CalculatedField
    public String getWANHostname()
    {
        if (wanHostname != null) {
            if (wanIp == null) {
                // resolve wanHostname if needed
                try {
                    InetAddress addr = InetAddress.getByName(wanHostname);
                    wanIp = addr.getHostAddress();
                } catch (Exception e) {
                    log.warning("couldn't get host address: " + e);
                }
            }
            return wanHostname;
        }

        if (_reverseDnsWanHostname != null)
            return _reverseDnsWanHostname;

        fetchWANIPAddress();
        return _reverseDnsWanHostname;
    }

    /**
     * Fetches the body of the URL, trims it and accepts it only if IpAddressValidator approves it.
     * BasicResponseHandler throws for status codes of 300 and above, and that, like a timeout, a
     * connection error or an invalid body, leads to null.
     */
    private static String fetchWANIPAddress(String url) {
        try {
            HttpGet get = new HttpGet(url);
            HttpUtils.configureTimeouts(get, 5000);
            String ip = StringUtils.trim(Main.getInstance().getHttpClient().execute(get, new org.apache.http.impl.client.BasicResponseHandler()));
            log.info("successfully got WAN IP Address");
            if (!(new IpAddressValidator()).isValid(ip)) {
                log.warning("invalid ip address: " + ip);
                return null;
            }
            return ip;
        } catch (Throwable e) {
            log.warning("error connecting: " + e);
        }
        return null;
    }

    /**
     * Tries the two lookup services in order and stores the result in wanIp even when it is null,
     * clearing any earlier value. getCanonicalHostName returns the address text itself when no
     * reverse name is found, and the catch also falls back to the address, so the reverse-DNS name
     * is set whenever an address was obtained. The closing log call cannot trigger another fetch,
     * because that name is set by then.
     */
    public void fetchWANIPAddress()
    {
        String ip = fetchWANIPAddress("http://icanhazip.com");

        // The second service is queried only when the first yields no valid address.
        if (ip == null)
            ip = fetchWANIPAddress("https://ip-lookup.example:58052/whatsmyip");

        wanIp = ip;
        if (ip == null) {
            log.warning("No WAN IP Address found. Do you have Internet connectivity ?");
        } else {
            // reverse DNS lookup on IP address to obtain wan hostname
            try {
                InetAddress addr = InetAddress.getByName(ip);
                _reverseDnsWanHostname = addr.getCanonicalHostName();
            } catch (Exception e) {
                log.warning("couldn't reverse DNS " + ip + ": " + e);
                _reverseDnsWanHostname = ip;
            }

            log.info(String.format("gateway: %s (%s)", getWANIPAddress(), getWANHostname()));
        }
    }

    /**
     * Resolves the new hostname at once so getWANIPAddress matches it, leaving wanIp null when
     * resolution fails, and saves in either case.
     */
    public void setWANHostname(String wanHostname)
    {
        this.wanHostname = wanHostname;
        try {
            InetAddress addr = InetAddress.getByName(this.wanHostname);
            wanIp = addr.getHostAddress();
        } catch (Exception e) {
            wanIp = null;
            log.warning("couldn't get host address: " + e);
        }
        save();
    }

    /**
     * Runtime-only network state: none of these fields is annotated, so they are filled by setters
     * and lookups after each start and never saved.
     */
    private String _reverseDnsWanHostname;
    private String _gatewayLanIp;
    private String _discoveredLanIp;
    private String _netmask;
    private String wanIp;

    @CalculatedField
    public String getWANIPAddress()
    {
        return wanIp;
    }


    public boolean isNoLogStdout() {
        return nologstdout;
    }

    /**
     * The file stores the negation, so passing true clears nologfile and enables file logging.
     */
    public void setEnableLogToFile(boolean value) {
        this.nologfile = !value;
        save();
    }

    @CalculatedField
    public boolean getEnableLogToFile() {
        return !this.nologfile;
    }

    /**
     * A configured LAN address takes precedence over the one set through
     * setDiscoveredLANIPAddress.
     */
    @CalculatedField
    public String getLANIPAddress() {
        if (lanIp != null)
            return lanIp;
        return _discoveredLanIp;
    }

    public void setDiscoveredLANIPAddress(String lanIp) {
        _discoveredLanIp = lanIp;
    }

    public void setLANGatewayIPAddress(String gatewayIp) {
        _gatewayLanIp = gatewayIp;
    }

    @CalculatedField
    public String getLANGatewayIPAddress() {
        return _gatewayLanIp;
    }

    @CalculatedField
    public int getHttpPort() {
        return httpPort;
    }

    @CalculatedField
    public int getHttpsPort() {
        return httpsPort;
    }

    public boolean getFirstRun() {
        return firstRun;
    }

    public void setFirstRun(boolean status) {
        firstRun = status;
        save();
    }

    /**
     * Get-or-create by the device's UDN. A new entry is appended to devices but not saved here; an
     * existing entry gets the live Device attached. The nested call re-enters the same monitor,
     * which Java allows.
     */
    synchronized public MediaServerDeviceOptions getMediaServerDeviceOptions(Device device) {
        String UDN = device.getIdentity().getUdn().getIdentifierString();

        MediaServerDeviceOptions deviceOpts = getMediaServerDeviceOptions(UDN);

        if (deviceOpts == null) {
            deviceOpts = new MediaServerDeviceOptions(device);
            devices.add(deviceOpts);
        }
        else
        {
            deviceOpts.setDevice(device);
        }

        return deviceOpts;
    }

    /**
     * Linear scan returning the first entry whose UDN matches, or null when none does.
     */
    synchronized public  MediaServerDeviceOptions getMediaServerDeviceOptions(String udn) {
        Iterator<MediaServerDeviceOptions> iter = devices.iterator();
        MediaServerDeviceOptions deviceOpts = null;

        while(iter.hasNext())
        {
            MediaServerDeviceOptions entry = iter.next();
            if (entry.getUdn().equals(udn))
            {
                deviceOpts = entry;
                break;
            }
        }

        return deviceOpts;
    }

    /**
     * Same get-or-create as for media servers, but keyed in the renderers map; a new renderer is
     * added to the map without a save.
     */
    synchronized public RendererDeviceOptions getRendererDeviceOptions(Device device) {
        String UDN = device.getIdentity().getUdn().getIdentifierString();
        RendererDeviceOptions deviceOptions = getRendererDeviceOptions(UDN);

        if (deviceOptions == null) {
            // new renderer
            deviceOptions = new RendererDeviceOptions(device);
            renderers.put(UDN, deviceOptions);
        } else {
            deviceOptions.setDevice(device);
        }

        return deviceOptions;
    }

    synchronized public RendererDeviceOptions getRendererDeviceOptions(String udn) {
        return renderers.get(udn);
    }

    /**
     * One key=value line per setting, runtime-only fields included and credentials left out;
     * integer fields are formatted with a fixed locale so their digits do not depend on the
     * default locale.
     */
    @Override
    public String toString()
    {
        StringBuilder out = new StringBuilder();

        out.append(String.format(Locale.US, "version=%d\n", version));
        out.append(String.format("webRootDir=%s\n", webRootDir));
        out.append(String.format("webContextPath=%s\n", webContextPath));
        out.append(String.format("dataDir=%s\n", dataDir));
        out.append(String.format("firstRun=%s\n", firstRun));
        out.append(String.format("isBlargh=%s\n", _isTampered));
        out.append(String.format("expirationDate=%s\n", _expirationDate));
        out.append(String.format("hasExpired=%s\n", _hasExpired));
        out.append(String.format(Locale.ROOT, "ffmpegCapabilities=%d\n", _ffmpegCapabilities));
        out.append(String.format("isAudioTranscodingAvailable=%s\n", _isAudioTranscodingAvailable));
        out.append(String.format("isVideoTranscodingAvailable=%s\n", _isVideoTranscodingAvailable));
        out.append(String.format("isMatroskaTranscodingAvailable=%s\n", _isMatroskaTranscodingAvailable));
        out.append(String.format("isOggTranscodingAvailable=%s\n", _isOggTranscodingAvailable));
        out.append(String.format("disableAudioVideoTranscoding=%s\n", disableAudioVideoTranscoding));
        out.append(String.format("disableImageTranscoding=%s\n", disableImageTranscoding));
        out.append(String.format("enableAccessLog=%s\n", enableAccessLog));
        out.append(String.format("enableStreamProxyRequestLog=%s\n", enableStreamProxyRequestLog));
        out.append(String.format("enableChromecast=%s\n", _enableChromecast));
        out.append(String.format(Locale.ROOT, "httpPort=%d\n", httpPort));
        out.append(String.format(Locale.ROOT, "httpsPort=%d\n", httpsPort));
        out.append(String.format("lanIp=%s\n", lanIp));
        out.append(String.format("discovered lanIp=%s\n", _discoveredLanIp));
        out.append(String.format("wanIp=%s\n", wanIp));
        out.append(String.format("gatewayLanIp=%s\n", _gatewayLanIp));
        out.append(String.format("netmask=%s\n", _netmask));
        out.append(String.format("wanHostname=%s\n", wanHostname));
        out.append(String.format("reverse DNS wan hostname=%s\n", _reverseDnsWanHostname));
        out.append(String.format("aaEncoder=%s\n", _aacEncoder));
        out.append(String.format("mp3Encoder=%s\n", _mp3Encoder));
        out.append(String.format("allowWANConfigurationUI=%s\n", allowWANConfigurationUI));
        out.append(String.format("allowWANConnections=%s\n", allowWANConnections));
        out.append(String.format(Locale.ROOT, "blastAliveInterval=%d\n", blastAliveInterval));
        out.append(String.format(Locale.ROOT, "discoveryMaintenanceInterval=%d\n", discoveryMaintenanceInterval));
        out.append(String.format(Locale.ROOT, "superServerMaxAudioBitrate=%d\n", superServerMaxAudioBitrate));
        out.append(String.format("superServerMaxAudioBitrateLosslessOnly=%s\n", superServerMaxAudioBitrateLosslessOnly));
        out.append(String.format(Locale.ROOT, "thumbnailWidth=%d\n", thumbnailWidth));
        out.append(String.format("transcodeAudioSeekable=%s\n", transcodeAudioSeekable));
        out.append(String.format("transcodeHighResAudioToFLAC=%s\n", transcodeHighResAudioToFLAC));
        out.append(String.format("useNumericIpInStreamURL=%s\n", useNumericIpInStreamURL));
        out.append(String.format("x264preset=%s\n", x264preset));

        return out.toString();
    }

    public String getWebRootDir()
    {
        return webRootDir;
    }

    public void setCredentials(String newLogin, String newPassword) {
        login = newLogin;
        password = Password.obfuscate(newPassword);
        save();
    }

    @CalculatedField
    public String getLogin() {
        return login;
    }

    public String getObfuscatedPassword() {
        return password;
    }

    @CalculatedField
    public String getPassword() {
        return Password.deobfuscate(password);
    }


    /**
     * The application version string, unrelated to the integer version field used as the file
     * schema marker.
     */
    @CalculatedField
    public String getVersion()
    {
        return "0.8.2";
    }

    @CalculatedField
    public boolean getIsBeta()
    {
        return false;
    }

    @CalculatedField
    public boolean getHasExpired()
    {
        return _hasExpired;
    }

    public boolean getEnableAccessLog() {
        return enableAccessLog;
    }

    public void setEnableAccessLog(boolean value) {
        enableAccessLog = value;
        save();
    }

    @CalculatedField
    public String getExpirationDate()
    {
        return _expirationDate;
    }

    public void setHasExpired(boolean hasExpired) {
        _hasExpired = hasExpired;
    }

    public void setExpirationDate(String date) {
        _expirationDate = date;
    }

    @CalculatedField
    public boolean isAudioTranscodingAvailable()
    {
        return _isAudioTranscodingAvailable;
    }

    @CalculatedField
    public boolean isOggTranscodingAvailable()
    {
        return _isOggTranscodingAvailable;
    }

    @CalculatedField
    public boolean isMatroskaTranscodingAvailable()
    {
        return _isMatroskaTranscodingAvailable;
    }

    @CalculatedField
    public boolean isVideoTranscodingAvailable()
    {
        return _isVideoTranscodingAvailable;
    }

    public int getFFMPEGCapabilities() {
        return _ffmpegCapabilities;
    }

    /**
     * Decodes the capability bitmask into the availability flags. Video needs the MP3 flag plus
     * H264 and scaling, so a mask with MP3 and H264 but no scale filter gives audio true and video
     * false. Without a FLAC encoder the high-res FLAC option is switched off in memory only;
     * nothing is saved here, but the next save writes it out as false.
     */
    public void setFFMPEGCapabilities(int caps) {
        _ffmpegCapabilities = caps;

        _isAudioTranscodingAvailable = BitFlags.hasFlag(_ffmpegCapabilities, FFMPEGCapabilities.MP3_ENCODER);
        _isOggTranscodingAvailable = BitFlags.hasFlag(_ffmpegCapabilities, FFMPEGCapabilities.VORBIS_ENCODER);
        _isMatroskaTranscodingAvailable = BitFlags.hasFlag(_ffmpegCapabilities, FFMPEGCapabilities.MATROSKA_ENCODER);

        _isVideoTranscodingAvailable = _isAudioTranscodingAvailable &&
        BitFlags.hasFlag(_ffmpegCapabilities, FFMPEGCapabilities.H264_ENCODER) &&
        BitFlags.hasFlag(_ffmpegCapabilities, FFMPEGCapabilities.SCALE_FILTER);

        if (transcodeHighResAudioToFLAC) {
            if (!BitFlags.hasFlag(_ffmpegCapabilities, FFMPEGCapabilities.FLAC_ENCODER)) {
                transcodeHighResAudioToFLAC = false;
                log.warning("transcodeHighResAudioToFLAC disabled: no FLAC encoder");
            }
        }
    }

    @CalculatedField
    public String getNetmask()
    {
        return _netmask;
    }

    public void setNetmask(String netmask)
    {
        _netmask = netmask;
    }

    /**
     * Treats an address as remote unless proven local: a null address and the gateway count as
     * remote, a local address as not remote, and any other address is remote unless NetworkUtils
     * places it in the LAN address's subnet under the stored netmask. Any exception is reported
     * silently through ACRA and logged, and the address is then treated as remote.
     */
    public boolean isRemoteIPAddress(String addressStr)
    {
        try
        {
            if (addressStr == null)
            {
                return true;
            }

            // safety net: box gateway ip address must be filtered !
            if (addressStr.equals(_gatewayLanIp))
                return true;

            if (NetworkUtils.isLocalAddress(addressStr))
                return false;

            // remote unless the address is in the LAN subnet
            return !NetworkUtils.sameSubnet(getLANIPAddress(), addressStr, _netmask);

        } catch(Exception e) {
            ACRA.handleSilentException(e);
            log.warning("cannot parse ip address: " + e.toString());
        }

        return true;
    }

    @CalculatedField
    public boolean isTampered() {
        return _isTampered;
    }

    public void setTampered(boolean status) {
        _isTampered = status;
    }

    /**
     * Runtime-only licence and transcoding state, set through setters and never saved.
     */
    private boolean _isTampered = false;
    private boolean _hasExpired = false;
    private String _expirationDate = "";
    private boolean _isAudioTranscodingAvailable = false;
    private boolean _isOggTranscodingAvailable = false;
    private boolean _isMatroskaTranscodingAvailable = false;
    private boolean _isVideoTranscodingAvailable = false;
    private int _ffmpegCapabilities = 0;
    private String _aacEncoder;
    private String _mp3Encoder;
    private PropertyChangeSupport _propertyChangeSupport;
    /**
     * Counts saves not yet acknowledged: save increments it before writing and takes it back on
     * failure, and seenInternalModification decrements it. Volatile so other threads read the
     * current count.
     */
    private volatile int _internalModificationCount = 0;

    /**
     * After two saves the count is 2, so this stays true until seenInternalModification has been
     * called twice.
     */
    public boolean hasInternalModification() {
        return _internalModificationCount > 0;
    }

    /**
     * Never lets the count go below zero; a call at 0 does nothing.
     */
    public void seenInternalModification() {
        if (_internalModificationCount == 0)
            return;

        _internalModificationCount--;
    }


    /**
     * Synchronized so concurrent saves don't interleave output to the same file. Format(4) indents
     * the XML by four spaces, and the Persister calls persist before writing. The counter rises
     * before the file is opened, so a watcher that notices the change already sees it; any failure
     * undoes the increment and is only logged.
     */
    public synchronized void save() {
        FileOutputStream fos = null;

        Persister persister = new Persister(new Format(4));

        try
        {
            _internalModificationCount++;
            fos = new FileOutputStream(_fullFilename);
            persister.write(this, fos, "UTF-8");
            log.fine("saved configuration file");
        }
        catch (Exception e)
        {
            _internalModificationCount--;
            log.warning(String.format("cannot save configuration file: %s", e));
        } finally {
            IOUtils.closeQuietly(fos);
        }
    }

    /**
     * The static path is set before anything else so that save works on either path. A missing
     * file is answered by writing the defaults and returning them, while any other read error
     * returns the defaults without touching the file. The false argument makes the read
     * non-strict, so XML elements with no matching field are ignored instead of failing the load.
     */
    public static Options load(String folder) {
        InputStreamReader rd = null;
        Persister persister = new Persister();

        _fullFilename = new File(folder, DEFAULT_FILENAME).getAbsolutePath();
        Options options = new Options();

        try {
            rd = new InputStreamReader(new FileInputStream(_fullFilename), "UTF-8");
            options = persister.read(Options.class, rd, false);
            log.info(String.format("loaded configuration file: %s", _fullFilename));
        } catch (FileNotFoundException fnf) {
            options.save();
        } catch (Exception e) {
            log.info("cannot load configuration file, returning defaults: " + e);
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(rd);
        }

        return options;
    }

    /**
     * Returns null for an unknown id.
     */
    synchronized public VideoTranscodeProfile getVideoTranscodeProfile(String id) {
        return videoTranscodeProfiles.get(id);
    }


    /**
     * Copies the values into an array, so the returned fixed-size list does not change as profiles
     * are later added or removed.
     */
    synchronized public List getVideoTranscodeProfiles() {
        return Arrays.asList(videoTranscodeProfiles.values().toArray());
    }

    /**
     * A profile whose id is already present replaces the old one; nothing is saved here, so the
     * change reaches the file only at the next save.
     */
    synchronized public void addVideoTranscodeProfile(VideoTranscodeProfile profile) {
        videoTranscodeProfiles.put(profile.getId(), profile);
        log.info("added new video transcode profile uuid=" + profile.getId());
    }

    /**
     * Removes by id; an unknown id changes nothing, and no save is made here either.
     */
    synchronized public void removeVideoTranscodeProfile(VideoTranscodeProfile profile) {
        videoTranscodeProfiles.remove(profile.getId());
        log.info("removed video transcode profile uuid=" + profile.getId());
    }

    public boolean getEnableStreamProxyRequestLog() {
        return enableStreamProxyRequestLog;
    }

    /**
     * A configured name wins. Otherwise the default name gets the local hostname appended in
     * parentheses, or is returned bare if that lookup throws.
     */
    public String getSuperMediaServerFriendlyName() {
        if (superServerFriendlyName != null)
            return superServerFriendlyName;

        String hostname = null;
        try {
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            //ignore
        }

        String name = "BubbleUPnP Server";
        if (hostname != null)
            name = String.format("%s (%s)", name, hostname);

        return name;
    }

    @Element(required = false)
    private String superServerFriendlyName;

    @CalculatedField
    public String getX264Preset() {
        return x264preset;
    }

    @CalculatedField
    public boolean getDisableAudioVideoTranscoding() {
        return disableAudioVideoTranscoding;
    }

    public void setDisableAudioVideoTranscoding(boolean disable) {
        this.disableAudioVideoTranscoding = disable;
        save();
    }

    @CalculatedField
    public boolean getDisableImageTranscoding() {
        return disableImageTranscoding;
    }

    /**
     * True when Main reports a web file cache directory.
     */
    @CalculatedField
    public boolean isWebFileCacheDirExisting() {
        return Main.getInstance().getWebFileCacheDir() != null;
    }

    public int getThumbnailWidth() {
        return thumbnailWidth;
    }

    @CalculatedField
    public String getWebContextPath() {
        return webContextPath;
    }

    @CalculatedField
    public boolean getUseNumericIpInStreamURL() {
        return useNumericIpInStreamURL;
    }

    public void setAACEncoder(String value) {
        _aacEncoder = value;
    }

    public String getAACEncoder() {
        return _aacEncoder;
    }

    public void setMP3Encoder(String value) {
        _mp3Encoder = value;
    }

    public String getMP3Encoder() {
        return _mp3Encoder;
    }

    /**
     * Returns transcodeAudioSeekable despite the differing getter name.
     */
    public boolean getTranscodedAudioSeekable() {
        return transcodeAudioSeekable;
    }

    public boolean getEnableChromecast() {
        return _enableChromecast;
    }

    /**
     * Stores the preset as given and saves.
     */
    public void setX264Preset(String value) {
        x264preset = value;
        save();
    }

    public int getFFProbeTimeoutSec() {
        return ffprobeTimeoutSec;
    }

    public int getAccurateVideoSeekSec() {
        return accurateVideoSeekSec;
    }
}
