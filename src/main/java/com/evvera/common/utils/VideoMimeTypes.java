/*
 * Lookup tables that map video MIME types, short format names and file extensions to one another,
 * built once in the static initializer. mimeToFormat and formatToExtension are written by hand,
 * and the other maps are derived from them by inversion, so each format resolves to a single
 * preferred MIME type and extension. The getters chain these maps, for example extension to format
 * to MIME type, and return "Unknown" or null for anything not listed.
 */
package com.evvera.common.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class VideoMimeTypes {
    private static final Logger logger = Logger.getLogger(VideoMimeTypes.class.getName());
    /**
     * Insertion order matters: inverting this map keeps the last MIME type listed for each format,
     * so AVI resolves to "video/x-msvideo" and MKV to "video/x-matroska".
     */
    static Map<String, String>  mimeToFormat;
    static Map<String, String>  formatToExtension;
    static Map<String, String>  extensionToFormat;
    static Map<String, String>  formatToMimeType;
    /**
     * Lists every MIME type for a format in declaration order; callers receive these shared lists
     * directly.
     */
    static Map<String, List<String>>  formatToMimeTypes;

    static {
        mimeToFormat = new LinkedHashMap<String, String>();
        mimeToFormat.put("video/vnd.dlna.mpeg-tts", "MPEG2");
        mimeToFormat.put("video/mpeg2", "MPEG2");
        mimeToFormat.put("video/mpeg", "MPEG");

        mimeToFormat.put("video/x-m4v", "M4V");
        mimeToFormat.put("video/mp4v-es", "MP4");
        mimeToFormat.put("video/mp4", "MP4");
        mimeToFormat.put("video/mp2t", "TS");
        mimeToFormat.put("video/quicktime", "MOV");
        mimeToFormat.put("video/x-ms-wmv", "WMV");
        mimeToFormat.put("video/x-ms-asf", "ASF");
        mimeToFormat.put("video/x-ms-video", "AVI");
        mimeToFormat.put("video/divx", "DIVX");
        mimeToFormat.put("video/vnd.divx", "DIVX");
        mimeToFormat.put("video/x-divx", "DIVX");
        mimeToFormat.put("video/x-ms-avi", "AVI");
        mimeToFormat.put("video/avi", "AVI");
        mimeToFormat.put("video/x-msvideo", "AVI");
        mimeToFormat.put("video/x-mkv", "MKV");
        mimeToFormat.put("video/mkv", "MKV");
        mimeToFormat.put("video/x-matroska", "MKV");
        mimeToFormat.put("video/ogg", "OGG");
        mimeToFormat.put("video/3gpp", "3GP");
        mimeToFormat.put("video/webm", "WEBM");
        mimeToFormat.put("video/x-flv", "FLV");
        mimeToFormat.put("video/flv", "FLV");
        mimeToFormat.put("video/wtv", "WTV");

        mimeToFormat.put("application/vnd.rn-realmedia-vbr", "RMVB");
        mimeToFormat.put("video/vnd.rn-realvideo", "RV");
        mimeToFormat.put("application/vnd.rn-realmedia", "RM");

        formatToExtension = new HashMap<String, String>();
        formatToExtension.put("MPEG", "mpg");
        formatToExtension.put("MPEG2", "m2v");
        formatToExtension.put("MP4", "mp4");
        formatToExtension.put("M4V", "m4v");
        formatToExtension.put("TS", "ts");
        formatToExtension.put("MOV", "mov");
        formatToExtension.put("WMV", "wmv");
        formatToExtension.put("ASF", "asf");
        formatToExtension.put("AVI", "avi");
        formatToExtension.put("MKV", "mkv");
        formatToExtension.put("OGG", "ogv");
        formatToExtension.put("WEBM", "webm");
        formatToExtension.put("FLV", "flv");
        formatToExtension.put("WTV", "wtv");
        formatToExtension.put("M2TS", "m2ts");
        formatToExtension.put("3GP", "3gp");
        formatToExtension.put("DIVX", "divx");
        formatToExtension.put("RMVB", "rmvb");
        formatToExtension.put("RV", "rv");
        formatToExtension.put("RM", "rm");

        formatToMimeType = new HashMap<String, String>();
        extensionToFormat = new HashMap<String, String>();
        formatToMimeTypes = new HashMap<String, List<String>>();

        // Later entries overwrite earlier ones here, which is what picks the last MIME type per
        // format.
        for (Map.Entry<String, String> entry: mimeToFormat.entrySet()) {
            formatToMimeType.put(entry.getValue(), entry.getKey());
        }

        for (Map.Entry<String, String> entry: formatToExtension.entrySet()) {
            extensionToFormat.put(entry.getValue(), entry.getKey());
        }
        // Overrides the inverted "m2ts" to M2TS mapping, so both "m2ts" and "mts" resolve to TS
        // and then to "video/mp2t"; M2TS itself has no MIME type.
        extensionToFormat.put("m2ts", "TS");
        extensionToFormat.put("mts", "TS");

        // build formatToMimeTypes map from mimeToFormat
        for (Map.Entry<String, String> entry: mimeToFormat.entrySet()) {
            String mime = entry.getKey();
            String format = entry.getValue();
            List<String> mimes = formatToMimeTypes.get(format);
            if (mimes == null) {
                mimes = new ArrayList<String>();
                formatToMimeTypes.put(format, mimes);
            }
            mimes.add(mime);
        }

        // add video/3gpp to MP4 mime types
        List<String> l = formatToMimeTypes.get("MP4");
        l.add("video/3gpp");

    }

    /**
     * Returns null for any unrecognised type, because "Unknown" has no list.
     */
    public static List<String> getEquivalentMimeTypes(String mime) {
        return formatToMimeTypes.get(getFormatForMimeType(mime));
    }

    public static String getFormatForMimeType(String mime) {
        // "video/MP4; codecs=avc1" becomes "video/mp4" and maps to MP4; spaces are not trimmed, so
        // "video/mp4 ;x" gives Unknown. Only ";" itself splits to no elements.
        String[] t = mime.split(";");  // ignore parameters after ;
        if (t.length == 0) return "Unknown";

        String format = mimeToFormat.get(t[0].toLowerCase());
        if (format == null)
            return "Unknown";
        return format;
    }

    public static String getMimeTypeForFormat(String format) {
        return formatToMimeType.get(format);
    }

    /**
     * Returns false for every input.
     */
    public static boolean isLossless(String mime) {
        return false;
    }

    public static String getExtensionForFormat(String format) {
        return formatToExtension.get(format);
    }

    public static String getFormatForExtension(String extension) {
        return extensionToFormat.get(extension);
    }

    public static String getExtensionForMimeType(String mime) {
        return getExtensionForFormat(getFormatForMimeType(mime));
    }

    /**
     * Unlike getFormatForMimeType, parameters are not stripped, so "video/mp4; codecs=x" is not
     * recognised here.
     */
    public static boolean isVideoMimeType(String mime) {
        return mimeToFormat.containsKey(mime.toLowerCase());
    }

    /**
     * The extension must already be lowercase: "mp4" gives "video/mp4", "MP4" gives null.
     */
    public static String getMimeTypeForExtension(String lowerCaseExtension) {
        String format = getFormatForExtension(lowerCaseExtension);
        if (format == null) return null;
        return getMimeTypeForFormat(format);
    }

}
