/*
 * Utility methods for networking, files and text: converting dotted IPv4 strings to and from
 * unsigned 32-bit values and comparing them under a mask, finding the default gateway by running
 * the platform route command and parsing its output, classifying addresses as local, and reading,
 * writing, hashing and parsing strings and files. The methods are independent static helpers, and
 * most report failures by logging and returning null or false instead of throwing. The two static
 * initializers run once at class load, setting the Android flag and the address validator.
 */
package com.evvera.common.utils;

import com.twmacinta.util.MD5;
import com.twmacinta.util.MD5InputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import org.apache.commons.io.IOUtils;
import org.jupnp.util.OS;
import org.jupnp.util.io.IO;

public class NetworkUtils {
    private static final Logger logger = Logger.getLogger(NetworkUtils.class.getName());

    /**
     * Set once at class load and fixed for the life of the JVM.
     */
    public final static boolean isAndroid;

    static {
        boolean tmp;
        try {
            // running on Android if android.os.Build.ID can be read
            tmp = Thread.currentThread().getContextClassLoader().loadClass("android.os.Build").getField("ID").get(null) != null;
        } catch (Exception ex) {
            // Any failure, including the class being absent on a desktop JVM, means not Android.
            tmp = false;
        }
        isAndroid = tmp;
    }

    /**
     * Returns the text after the last dot: "archive.tar.gz" gives "gz", "name." gives "", and a
     * name with no dot gives null.
     */
    public static String getFileExtension(String filename) {
        int i = filename.lastIndexOf('.');
        if (i == -1)
            return null;
        return filename.substring(i + 1);
    }


    /**
     * Orders files oldest first by modification time; comparing rather than subtracting keeps the
     * sign correct for any pair of long timestamps.
     */
    private static class LastModifiedComparator implements Comparator<File> {

        public int compare(File f1, File f2) {
            if (f1.lastModified() < f2.lastModified()) {
                return -1;
            } else if (f1.lastModified() > f2.lastModified()) {
                return 1;
            } else {
                return 0;
            }
        }

    }

    private final static char[] hexDigits = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
    };

    public static long ipToLong(String ip) throws Exception {
        String[] ipArr = ip.split("[.]");
        if (ipArr.length != 4)
            throw new Exception("not a dotted ip: " + ip);

        // first octet goes to the highest byte, as longToIp prints it
        int ipInt = (Integer.parseInt(ipArr[0]) << 24) |
                (Integer.parseInt(ipArr[1]) << 16) |
                (Integer.parseInt(ipArr[2]) << 8) |
                Integer.parseInt(ipArr[3]);

        return ipInt & 0xFFFFFFFFL;
    }

    public static String longToIp(long ip) {
        return String.format(Locale.US, "%d.%d.%d.%d", ip >>> 24, (ip & 0xff0000L) >> 16,
                (ip & 0xff00L) >> 8, ip & 0xffL);
    }

    public static boolean sameSubnet(String ip1, String ip2, String networkMask) throws Exception {
        long ip1long = ipToLong(ip1);
        long ip2long = ipToLong(ip2);
        long networkMaskLong = ipToLong(networkMask);

        return (ip1long & networkMaskLong) == (ip2long & networkMaskLong);
    }

    static final List<String> subtitleExtensions = Arrays.asList("srt", "sub", "rxt", "smi", "sami", "ssa", "ass", "mpl", "psb");
    static final List<String> pdfExtensions = Arrays.asList("pdf");

    static List<Character> invalidFileNameChars = Arrays.asList(':', '*', '?', '"', '<', '>', '/', '\\', '|');

    /**
     * Keeps '&' only where it starts a numeric reference or one of the five XML entities; every
     * other '&' becomes "&amp;". Example: "a & b" gives "a &amp; b", and "&nbsp;" gives
     * "&amp;nbsp;".
     */
    public static String fixBadEntities(String content) {
        StringBuilder newContent = new StringBuilder(content.length());
        for (int i = 0; i < content.length(); ++i) {
            char c = content.charAt(i);
            if (c != '&') {
                newContent.append(c);
                continue;
            }

            // Ten characters cover the longest prefix checked ("&quot;"), and the window is
            // clipped at the end of the string.
            String maxSubstring = content.substring(i, Math.min(i + 10, content.length()));
            if (maxSubstring.startsWith("&#") ||
                    maxSubstring.startsWith("&lt;") ||
                    maxSubstring.startsWith("&gt;") ||
                    maxSubstring.startsWith("&amp;") ||
                    maxSubstring.startsWith("&apos;") ||
                    maxSubstring.startsWith("&quot;")
                    ) {
                newContent.append(c);
                continue;
            }

            logger.warning("fixed badly encoded entity in XML");
            newContent.append("&amp;");
        }

        return newContent.toString();
    }

    /**
     * Decodes the whole stream as UTF-8 in 64K-character reads and closes it afterwards, including
     * the caller's underlying stream.
     */
    public static String readToString(InputStream inputStream) throws IOException {
        BufferedInputStream buffered = new BufferedInputStream(inputStream, 8192);
        try {
            char[] buf = new char[0x10000];

            StringBuilder stringBuilder = new StringBuilder();
            Reader reader = new InputStreamReader(buffered, "UTF-8");
            while (true) {
                // A read of zero characters appends nothing and loops again; only a negative count
                // ends the loop.
                int nread = reader.read(buf, 0, buf.length);
                if (nread > 0) {
                    stringBuilder.append(buf, 0, nread);
                }

                if (nread < 0) {
                    break;
                }
            }

            return stringBuilder.toString();
        } finally {
            IOUtils.closeQuietly(buffered);
        }
    }

    /**
     * The array is sized from file.length() cast to int, filled by one read, and decoded with the
     * platform default charset.
     */
    public static String readFile(File file) throws IOException
    {
        byte[] bytes = new byte[(int) file.length()];
        BufferedInputStream in = null;
        try
        {
            in = new BufferedInputStream(new FileInputStream(file));
            in.read(bytes);
        }
        finally
        {

            IOUtils.closeQuietly(in);
        }
        return new String(bytes);
    }


    public static void writeFile(String filename, String contents) throws IOException {
        writeFile(new File(filename), contents);
    }

    public static void writeFile(File file, String contents) throws IOException {
        // Encodes with the platform default charset before writing bytes.
        writeFile(file, contents.getBytes());
    }

    public static void writeFile(File file, byte[] bytes) throws IOException {
        // FileOutputStream truncates an existing file, so the bytes replace any previous contents.
        BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(file), 8192);
        try {
            out.write(bytes);
        } finally {
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * Holds the gateway and interface strings exactly as taken from the route output tokens.
     */
    public static class GatewayInfo {
        private String gateway;
        private String networkInterface;

        public GatewayInfo(String gateway, String networkInterface) {
            this.gateway = gateway;
            this.networkInterface = networkInterface;
        }

        public String getGateway() {
            return gateway;
        }

        public String getNetworkInterface() {
            return networkInterface;
        }

        @Override
        public String toString() {
            return String.format("gateway: %s, network interface: %s",
                    gateway, networkInterface);
        }

    }

    // parses the default route from "route print" on Windows, "netstat -rn" elsewhere
    public static GatewayInfo getDefaultGateway() throws Exception {
        return OS.checkForWindows() ?
                getDefaultGatewayWindows() :
                getDefaultGatewayUnix();
    }

    private static GatewayInfo getDefaultGatewayUnix() throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder("netstat", "-rn");
        Process process = processBuilder.start();

        String stdout = IO.readLines(process.getInputStream());
        String[] stdoutLines = stdout.split("\n");

        String defaultRouteLine = null;
        for (String line : stdoutLines) {
            line = line.trim();

            String prefixes[] = {"0.0.0.0", "default"};
            for (String prefix : prefixes) {
                if (line.startsWith(prefix)) {
                    defaultRouteLine = line;
                    break;
                }
            }

            if (defaultRouteLine != null) break;
        }

        if (defaultRouteLine == null) {
            // The full command output goes into the message so the unparsed table can be
            // inspected.
            throw new Exception("could not find default route:\n\n" + stdout);
        }

        String[] defaultRouteTokens = defaultRouteLine.split("\\s+");

        if (defaultRouteTokens.length < 2)
            throw new Exception(String.format("bad token count (%d) for route line", defaultRouteTokens.length));

        return new GatewayInfo(defaultRouteTokens[1], defaultRouteTokens[defaultRouteTokens.length - 1]);
    }

    private static GatewayInfo getDefaultGatewayWindows() throws Exception {
        ProcessBuilder processBuilder = new ProcessBuilder("route", "print");
        Process process = processBuilder.start();

        String stdout = IO.readLines(process.getInputStream());
        String[] stdoutLines = stdout.split("\n");

        String defaultRouteLine = null;
        for (String line : stdoutLines) {
            line = line.trim();

            String prefixes[] = {"0.0.0.0", "default"};
            for (String prefix : prefixes) {
                if (line.startsWith(prefix)) {
                    defaultRouteLine = line;
                    break;
                }
            }

            if (defaultRouteLine != null) break;
        }

        if (defaultRouteLine == null) {
            throw new Exception("could not find default route:\n\n" + stdout);
        }

        int minTokens = 4;

        String[] defaultRouteTokens = defaultRouteLine.split("\\s+");
        // Fewer than four tokens would leave index 3 out of range, so it throws.
        if (defaultRouteTokens.length < minTokens)
            throw new Exception(String.format("not enough tokens for route line: expected %d, got %d (line: %s)",
                    5, defaultRouteTokens.length, defaultRouteLine));

        // Any count of four or more other than five is still parsed, with only a warning.
        if (defaultRouteTokens.length != 5) {
            logger.warning(String.format("unexpected token count for route line: expected %d, got %d (line: %s)",
                    5, defaultRouteTokens.length, defaultRouteLine));
        }

        return new GatewayInfo(defaultRouteTokens[2], defaultRouteTokens[3]);
    }

    public static boolean isLocalAddress(String ip) {
        if ("127.0.0.1".equals(ip)) {
            return true;
        }

        try {
            // A hostname rather than a literal address makes this a name lookup that can block.
            InetAddress inetAddress = InetAddress.getByName(ip);
            InetAddress localHost = InetAddress.getLocalHost();

            if (localHost.equals(inetAddress)) {
                return true;
            }

            if (inetAddress.isLoopbackAddress() ||
                    inetAddress.isSiteLocalAddress() ||
                    inetAddress.isLinkLocalAddress()) {
                return true;
            }
        } catch (UnknownHostException e) {
            logger.warning(String.format("cannot get address by name (%s): %s", ip, e));
            return false;
        }

        return false;
    }

    /**
     * Stays null if construction fails; the static block catches Throwable so a failure here does
     * not stop the class from loading.
     */
    static IpAddressValidator ipAddressValidator;

    static {
        try {
            ipAddressValidator = new IpAddressValidator();
        } catch (Throwable ex) {
            logger.warning("cannot create IPAddressValidator");
        }
    }

    /**
     * Skips null values and values whose text is empty: a fmt of " title=%s" with "" appends
     * nothing.
     */
    public static void appendIfNotEmpty(StringBuilder sb, String fmt, Object o) {
        if (o == null || o.toString().length() == 0) return;
        sb.append(String.format(fmt, o));
    }

    public static Comparator<File> lastModifiedComparator = new LastModifiedComparator();

    /**
     * "archive.tar.gz" gives "archive.tar"; a name with no dot comes back unchanged.
     */
    public static String stripExtension(String filename) {
        int dotPos = filename.lastIndexOf('.');
        if (dotPos == -1) return filename;

        return filename.substring(0, dotPos);
    }

    /**
     * Lets File.listFiles return only subdirectories.
     */
    public static FileFilter directoryFilter = new FileFilter() {
        @Override
        public boolean accept(File pathname) {
            return pathname.isDirectory();
        }
    };

    /**
     * Returns the MD5 of the string's platform-default-charset bytes as hex, or null if reading
     * fails.
     */
    public static String md5(String s) {
        byte[] buf = new byte[0x10000];

        MD5InputStream inMD5 = new MD5InputStream(new ByteArrayInputStream(s.getBytes()));

        try {
            // The stream has to be drained completely, since the digest only covers bytes that
            // were actually read through it.
            while (inMD5.read(buf) != -1) {
            }
        } catch (IOException ex) {
            logger.warning("cannot generate md5: " + ex);
            return null;
        }

        IOUtils.closeQuietly(inMD5);

        byte[] digest = inMD5.hash();

        return MD5.asHex(digest);
    }

    /**
     * Returns null both for null and for text Long.parseLong rejects, such as "12a" or " 5", and
     * logs a warning for the latter.
     */
    public static Long parseLongSafe(String longStr) {
        if (longStr == null)
            return null;

        try {
            return Long.parseLong(longStr);
        } catch (NumberFormatException ex) {
            logger.warning(String.format("cannot parse long (%s): %s", longStr, ex));
            return null;
        }
    }

    /**
     * Same contract as parseLongSafe, limited to int range: "3000000000" overflows and gives null.
     */
    public static Integer parseIntSafe(String intStr) {
        if (intStr == null)
            return null;

        try {
            return Integer.parseInt(intStr);
        } catch (NumberFormatException ex) {
            logger.warning(String.format("cannot parse int (%s): %s", intStr, ex));
            return null;
        }
    }

    /**
     * Inserts an ACCEPT rule at the head of INPUT for TCP to the given address and port; this is
     * skipped on Windows and macOS, and every outcome is logged without being thrown.
     */
    public static void addIptablesRule(String ip, int port) {
        if (OS.checkForWindows() || OS.checkForMac()) {
            // only try this on Linux
            return;
        }

        String cmd = String.format(Locale.ROOT, "iptables -I INPUT -d %s -p tcp --dport %d -j ACCEPT", ip, port);
        try {
            // Runtime.exec(String) splits the command on whitespace, and waitFor blocks until
            // iptables exits.
            Process process = Runtime.getRuntime().exec(cmd);
            int exitCode = process.waitFor();
            if (exitCode == 0) {
                logger.info(String.format("successfully added iptables rule '%s'", cmd));
            } else {
                logger.info(String.format("failed to add iptables rule '%s' (code: %d)", cmd, exitCode));
            }
        } catch (Exception ex) {
            logger.warning(String.format("failed to execute '%s': %s", cmd, ex));
        }
    }
}
