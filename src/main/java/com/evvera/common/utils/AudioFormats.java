/*
 * Static lookup tables linking audio format names to MIME types, file extensions and a lossless
 * flag. The static block fills four hand-written maps, then derives formatByExtension by inverting
 * extensionByFormat and mimesByFormat by grouping the mimeToFormat keys by format. The public
 * methods are plain lookups that chain through the format name: a MIME type or extension is first
 * resolved to a format, then to the wanted property.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AudioFormats {
    /**
     * Maps many accepted MIME spellings to one format name; lookups are case-sensitive, which is
     * why both "audio/L16" and "audio/l16" are listed.
     */
    static Map<String, String> mimeToFormat = new HashMap<>();
    /**
     * Formats missing here, such as WMA, count as lossy through isLossless.
     */
    static Map<String, Boolean> losslessByFormat = new HashMap<>();
    static Map<String, String> extensionByFormat = new HashMap<>();
    static Map<String, String> formatByExtension = new HashMap<>();
    /**
     * One canonical MIME type per format. MP2 and MP3 share "audio/mpeg", while mimeToFormat maps
     * that type back to MP3 only, so MP2 does not survive a round trip.
     */
    static Map<String, String> mimeByFormat = new HashMap<>();
    /**
     * Derived in the static block; the order within each list follows HashMap iteration and is not
     * fixed.
     */
    static Map<String, List<String>> mimesByFormat = new HashMap<>();

    static {
        losslessByFormat.put("AIFF", true);
        losslessByFormat.put("FLAC", true);
        losslessByFormat.put("M4A", false);
        losslessByFormat.put("Monkey's Audio", true);
        losslessByFormat.put("AAC", false);
        losslessByFormat.put("MP1", false);
        losslessByFormat.put("MP2", false);
        losslessByFormat.put("MP3", false);
        losslessByFormat.put("Musepack", false);
        losslessByFormat.put("Vorbis", false);
        losslessByFormat.put("WAV", true);
        losslessByFormat.put("LPCM", true);
        losslessByFormat.put("WavPack", true);
        losslessByFormat.put("TAK", true);
        losslessByFormat.put("AMR", false);
        losslessByFormat.put("RA", false);
        extensionByFormat.put("AIFF", "aiff");
        extensionByFormat.put("FLAC", "flac");
        extensionByFormat.put("M4A", "m4a");
        extensionByFormat.put("Monkey's Audio", "ape");
        extensionByFormat.put("AAC", "aac");
        extensionByFormat.put("MP1", "mp1");
        extensionByFormat.put("MP2", "mp2");
        extensionByFormat.put("MP3", "mp3");
        extensionByFormat.put("Musepack", "mpc");
        extensionByFormat.put("Vorbis", "ogg");
        extensionByFormat.put("WAV", "wav");
        // The LPCM extension is "L16" in upper case, and formatByExtension lookups are
        // case-sensitive, so "l16" finds nothing.
        extensionByFormat.put("LPCM", "L16");
        extensionByFormat.put("WavPack", "wv");
        extensionByFormat.put("TAK", "tak");
        extensionByFormat.put("AMR", "amr");
        extensionByFormat.put("WMA", "wma");
        extensionByFormat.put("RA", "ra");
        mimeByFormat.put("AIFF", "audio/x-aiff");
        mimeByFormat.put("FLAC", "audio/x-flac");
        mimeByFormat.put("M4A", "audio/m4a");
        mimeByFormat.put("Monkey's Audio", "audio/x-ape");
        mimeByFormat.put("AAC", "audio/aac");
        mimeByFormat.put("MP1", "audio/mp1");
        mimeByFormat.put("MP2", "audio/mpeg");
        mimeByFormat.put("MP3", "audio/mpeg");
        mimeByFormat.put("Musepack", "audio/x-musepack");
        mimeByFormat.put("Vorbis", "audio/x-ogg");
        mimeByFormat.put("WAV", "audio/x-wav");
        mimeByFormat.put("LPCM", "audio/L16");
        mimeByFormat.put("WavPack", "audio/x-wavpack");
        mimeByFormat.put("TAK", "audio/x-tak");
        mimeByFormat.put("AMR", "audio/amr");
        mimeByFormat.put("WMA", "audio/x-ms-wma");
        mimeByFormat.put("RA", "audio/vnd.rn-realaudio");
        mimeToFormat.put("audio/aiff", "AIFF");
        mimeToFormat.put("audio/aifc", "AIFF");
        mimeToFormat.put("audio/x-aifc", "AIFF");
        mimeToFormat.put("application/aiff", "AIFF");
        mimeToFormat.put("audio/x-aiff", "AIFF");
        mimeToFormat.put("application/x-aiff", "AIFF");
        mimeToFormat.put("audio/aif", "AIFF");
        mimeToFormat.put("application/aif", "AIFF");
        mimeToFormat.put("audio/x-aif", "AIFF");
        mimeToFormat.put("application/x-aif", "AIFF");
        mimeToFormat.put("audio/flac", "FLAC");
        mimeToFormat.put("application/flac", "FLAC");
        mimeToFormat.put("audio/x-flac", "FLAC");
        mimeToFormat.put("application/x-flac", "FLAC");
        mimeToFormat.put("audio/ape", "Monkey's Audio");
        mimeToFormat.put("application/ape", "Monkey's Audio");
        mimeToFormat.put("audio/x-ape", "Monkey's Audio");
        mimeToFormat.put("application/x-ape", "Monkey's Audio");
        mimeToFormat.put("audio/monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("application/monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("audio/x-monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("application/x-monkeysaudio", "Monkey's Audio");
        mimeToFormat.put("audio/monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("application/monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("audio/x-monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("application/x-monkeys-audio", "Monkey's Audio");
        mimeToFormat.put("audio/3gpp", "AAC");
        mimeToFormat.put("audio/3gpp2", "AAC");
        mimeToFormat.put("audio/aac", "AAC");
        mimeToFormat.put("audio/aacp", "AAC");
        mimeToFormat.put("audio/x-aac", "AAC");
        mimeToFormat.put("audio/mp4", "M4A");
        mimeToFormat.put("audio/m4a", "M4A");
        mimeToFormat.put("audio/x-mp4", "M4A");
        mimeToFormat.put("application/x-mp4", "M4A");
        mimeToFormat.put("audio/x-m4a", "M4A");
        mimeToFormat.put("application/x-m4a", "M4A");
        mimeToFormat.put("audio/x-m4b", "M4A");
        mimeToFormat.put("application/x-m4b", "M4A");
        mimeToFormat.put("audio/x-m4p", "M4A");
        mimeToFormat.put("application/x-m4p", "M4A");
        mimeToFormat.put("audio/mpeg4", "M4A");
        mimeToFormat.put("application/mpeg4", "M4A");
        mimeToFormat.put("audio/mp1", "MP1");
        mimeToFormat.put("application/mp1", "MP1");
        mimeToFormat.put("audio/mp2", "MP2");
        mimeToFormat.put("application/mp2", "MP2");
        mimeToFormat.put("audio/x-mpegaudio", "MP3");
        mimeToFormat.put("audio/mp3", "MP3");
        mimeToFormat.put("application/mp3", "MP3");
        mimeToFormat.put("audio/x-mp3", "MP3");
        mimeToFormat.put("application/x-mp3", "MP3");
        mimeToFormat.put("audio/x-mpeg", "MP3");
        mimeToFormat.put("audio/mpeg", "MP3");
        mimeToFormat.put("application/mpeg", "MP3");
        mimeToFormat.put("audio/mpeg3", "MP3");
        mimeToFormat.put("audio/x-mpeg3", "MP3");
        mimeToFormat.put("application/mpeg3", "MP3");
        mimeToFormat.put("audio/mpg", "MP3");
        mimeToFormat.put("audio/x-mpg", "MP3");
        mimeToFormat.put("audio/musepack", "Musepack");
        mimeToFormat.put("application/musepack", "Musepack");
        mimeToFormat.put("audio/x-musepack", "Musepack");
        mimeToFormat.put("application/x-musepack", "Musepack");
        mimeToFormat.put("audio/mpc", "Musepack");
        mimeToFormat.put("application/mpc", "Musepack");
        mimeToFormat.put("audio/x-mpc", "Musepack");
        mimeToFormat.put("application/x-mpc", "Musepack");
        mimeToFormat.put("audio/vorbis", "Vorbis");
        mimeToFormat.put("audio/ogg", "Vorbis");
        mimeToFormat.put("application/ogg", "Vorbis");
        mimeToFormat.put("audio/x-ogg", "Vorbis");
        mimeToFormat.put("application/x-ogg", "Vorbis");
        mimeToFormat.put("audio/wav", "WAV");
        mimeToFormat.put("application/wav", "WAV");
        mimeToFormat.put("audio/x-wav", "WAV");
        mimeToFormat.put("application/x-wav", "WAV");
        mimeToFormat.put("audio/wave", "WAV");
        mimeToFormat.put("application/wave", "WAV");
        mimeToFormat.put("audio/x-wave", "WAV");
        mimeToFormat.put("application/x-wave", "WAV");
        mimeToFormat.put("audio/wavpack", "WavPack");
        mimeToFormat.put("application/wavpack", "WavPack");
        mimeToFormat.put("audio/x-wavpack", "WavPack");
        mimeToFormat.put("application/x-wavpack", "WavPack");
        mimeToFormat.put("audio/wv", "WavPack");
        mimeToFormat.put("application/wv", "WavPack");
        mimeToFormat.put("audio/x-wv", "WavPack");
        mimeToFormat.put("application/x-wv", "WavPack");
        mimeToFormat.put("audio/x-ms-wma", "WMA");
        mimeToFormat.put("application/x-ms-wma", "WMA");
        mimeToFormat.put("audio/wma", "WMA");
        mimeToFormat.put("application/wma", "WMA");
        mimeToFormat.put("audio/L8", "LPCM");
        mimeToFormat.put("audio/l8", "LPCM");
        mimeToFormat.put("audio/lpcm", "LPCM");
        mimeToFormat.put("audio/L16", "LPCM");
        mimeToFormat.put("audio/l16", "LPCM");
        mimeToFormat.put("audio/L24", "LPCM");
        mimeToFormat.put("audio/l24", "LPCM");
        mimeToFormat.put("audio/tak", "TAK");
        mimeToFormat.put("audio/x-tak", "TAK");
        mimeToFormat.put("audio/amr", "AMR");
        mimeToFormat.put("audio/vnd.rn-realaudio", "RA");
        mimeToFormat.put("audio/x-pn-realaudio", "RA");
        // The inversion loses nothing because every extension above is distinct; a duplicate would
        // keep only one format, whichever the HashMap iterates last.
        for (Map.Entry<String, String> e : extensionByFormat.entrySet()) {
            formatByExtension.put(e.getValue(), e.getKey());
        }
        // Adds each MIME alias to its format's list, creating the list the first time the format
        // is seen, so every format with at least one alias gets a non-null list.
        for (Map.Entry<String, String> mimeEntry : mimeToFormat.entrySet()) {
            String mime = mimeEntry.getKey();
            String format = mimeEntry.getValue();
            List<String> l = mimesByFormat.get(format);
            if (l == null) {
                l = new ArrayList<>();
                mimesByFormat.put(format, l);
            }
            l.add(mime);
        }
    }

    public static Collection<String> getMimeTypes() {
        // Returns the live values view of mimeByFormat, not a copy, and "audio/mpeg" appears in it
        // twice, once for MP2 and once for MP3.
        return mimeByFormat.values();
    }

    public static String getFormat(String mimeType) {
        // Parameters after ";" are dropped, so "audio/L16;rate=44100" resolves to LPCM. Spaces are
        // not trimmed, and a null argument throws NullPointerException.
        String[] parts = mimeType.split(";");
        // split drops trailing empty strings, so an input made only of semicolons, such as ";",
        // gives an empty array.
        if (parts.length == 0) {
            return "Unknown";
        }
        String format = mimeToFormat.get(parts[0]);
        // An unmatched type gives the string "Unknown" rather than null, and the other lookups
        // then treat it as an unknown key.
        return format == null ? "Unknown" : format;
    }

    public static List<String> getAliases(String mimeType) {
        // The returned list is the shared internal one. "audio/ogg" yields every Vorbis alias
        // including itself, and an unknown type yields null because "Unknown" has no entry.
        return mimesByFormat.get(getFormat(mimeType));
    }

    public static String getMimeType(String format) {
        // The canonical type may differ from the one given to getFormat: "audio/flac" gives FLAC,
        // which gives back "audio/x-flac".
        return mimeByFormat.get(format);
    }

    public static boolean isLossless(String format) {
        Boolean b = losslessByFormat.get(format);
        // Unknown formats, including "Unknown" and WMA, are reported as lossy.
        if (b == null) {
            b = false;
        }
        return b;
    }

    public static boolean isLosslessMime(String mimeType) {
        return isLossless(getFormat(mimeType));
    }

    public static String getExtension(String format) {
        return extensionByFormat.get(format);
    }

    public static String getFormatForExtension(String extension) {
        return formatByExtension.get(extension);
    }

    public static String getExtensionForMime(String mimeType) {
        // "audio/x-pn-realaudio" gives "ra"; an unknown type gives null.
        return getExtension(getFormat(mimeType));
    }

    public static boolean isKnownMime(String mimeType) {
        // Unlike getFormat, this checks the raw string, so "audio/mpeg;x" is not known although
        // getFormat maps it to MP3.
        return mimeToFormat.containsKey(mimeType);
    }

    public static String getMimeTypeForExtension(String ext) {
        // For example, "mp2" gives MP2 and then "audio/mpeg"; an unknown extension gives null.
        String format = getFormatForExtension(ext);
        if (format == null) {
            return null;
        }
        return getMimeType(format);
    }
}
