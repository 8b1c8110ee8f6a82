/*
 * String helpers for clock-style durations, joining and MD5 hex digests. The static block runs the
 * MD5 library's one-time setup when the class loads, before any method here can run.
 */
package com.evvera.common.utils;

import com.twmacinta.util.MD5;

import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Iterator;
import java.util.logging.Logger;

public class Strings {
    static {
        MD5.initNativeLibrary(false);
    }

    private static final Logger log = Logger.getLogger(Strings.class.getName());

    public static String formatDuration(long _seconds) {
        return formatDuration(_seconds, false, false);
    }

    /**
     * Hours appear only when non-zero or forced, and then minutes are zero-padded. 3725 gives
     * "1:02:05"; 65 gives "1:05", or "01:05" with alwaysShowMinutes; -65 gives "-1:05".
     */
    public static String formatDuration(long _seconds, boolean alwaysShowHours, boolean alwaysShowMinutes) {
        StringBuilder buff = new StringBuilder();
        boolean showMinutes = alwaysShowMinutes;
        long seconds = _seconds;
        if (seconds < 0) {
            buff.append("-");
            seconds = -seconds;
        }
        if (seconds != -1) {
            long hours = seconds / 3600;
            if (hours != 0 || alwaysShowHours) {
                buff.append(hours);
                buff.append(":");
                seconds %= 3600;
                showMinutes = true;
            }
            long minutes = seconds / 60;
            if (minutes < 10 && showMinutes) {
                buff.append("0");
            }
            buff.append(minutes);
            buff.append(":");
            long secs = seconds % 60;
            if (secs < 10) {
                buff.append("0");
            }
            buff.append(secs);
        }
        return buff.toString();
    }

    public static String join(Collection<?> s, String delimiter) {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext()) {
            builder.append(iter.next());
            // The delimiter goes only between elements. An empty collection gives an empty string,
            // and null elements print as "null".
            if (!iter.hasNext()) {
                break;
            }
            builder.append(delimiter);
        }
        return builder.toString();
    }

    public static String md5Hex(String s) {
        MD5 md5 = new MD5();
        try {
            md5.Update(s, null);
            return md5.asHex();
        } catch (UnsupportedEncodingException e) {
            // A failed encoding yields an empty string instead of an exception.
            return "";
        }
    }

    /**
     * Reads "H:MM:SS" with an optional fraction: "1:02:05.500" gives 3725, with the fraction
     * dropped. A leading "-", or other than three fields, gives -1; non-numeric fields throw
     * NumberFormatException.
     */
    public static long parseDuration(String s) {
        if (s.startsWith("-")) {
            return -1L;
        }
        String[] parts = s.split(":");
        if (parts.length != 3) {
            return -1L;
        }
        int i = parts[2].indexOf(".");
        if (i != -1) {
            parts[2] = parts[2].substring(0, i);
        }
        return (Long.parseLong(parts[0]) * 60 * 60) + (Long.parseLong(parts[1]) * 60) + Long.parseLong(parts[2]);
    }
}
