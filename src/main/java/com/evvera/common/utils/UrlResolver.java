/*
 * Turns stream paths into proxy URLs and back, with subclasses supplying the string codec through
 * encodeUrl and decodeUrl. buildUrl calls encodePath, which may prefix the MIME type before
 * encodeUrl and append an extension after it. decodePath passes the path through
 * NetworkUtils.stripExtension, calls decodeUrl, and splits off that prefix.
 */
package com.evvera.common.utils;

import java.io.IOException;
import java.util.Locale;
import java.util.logging.Logger;

public abstract class UrlResolver {
    private static final Logger log = Logger.getLogger(UrlResolver.class.getName());

    public abstract String decodeUrl(String encodedUrl) throws Exception;

    public abstract String encodeUrl(String url) throws IOException;

    /**
     * Result of decodePath; mimeType stays null unless singlePath decoding found a "|" prefix.
     */
    public static class ProxyPath {
        String path;
        String mimeType;

        public ProxyPath(String _path, String _mimeType) {
            this.path = _path;
            this.mimeType = _mimeType;
        }

        public String getPath() {
            return this.path;
        }
    }

    /**
     * Does nothing here; a subclass may override it.
     */
    public void reset() {
    }

    /**
     * Reverses encodePath. With singlePath, the text before the first "|" is the MIME type that
     * encodePath prepended. Any failure is logged and yields null.
     */
    public ProxyPath decodePath(String _path, boolean singlePath) {
        try {
            String decoded = decodeUrl(NetworkUtils.stripExtension(_path));
            String mimeType = null;
            if (singlePath) {
                int sep = decoded.indexOf("|");
                if (sep != -1) {
                    mimeType = decoded.substring(0, sep);
                    decoded = decoded.substring(sep + 1);
                }
            }
            return new ProxyPath(decoded, mimeType);
        } catch (Exception e) {
            log.warning(String.format("failed to decode proxy path url: %s: %s", _path, e));
            return null;
        }
    }

    public String buildUrl(String host, int port, String prefix, String path, String mimeType, boolean singlePath) {
        // A null or empty path yields just scheme, host, port and prefix, with no encoding.
        if (path == null || path.length() == 0) {
            return String.format(Locale.US, "http://%s:%d%s", host, port, prefix);
        }
        String encoded;
        try {
            encoded = encodePath(path, mimeType, singlePath);
        } catch (Exception e) {
            // An encoding failure gives null rather than an exception.
            return null;
        }
        return String.format(Locale.US, "http://%s:%d%s", host, port, prefix + "/" + encoded);
    }

    public String encodePath(String path, String mimeType, boolean singlePath) throws IOException {
        // With mime "audio/x-flac" and path "/a", encodeUrl receives "audio/x-flac|/a". A "." and the
        // extension are then appended to its result.
        if (singlePath && mimeType != null) {
            path = mimeType + "|" + path;
        }
        String encoded = encodeUrl(path);
        // The extension is added whenever a MIME type is given, even when singlePath is false, and
        // only if MimeTypes returns an extension for it.
        if (mimeType != null) {
            String ext = MimeTypes.getExtension(mimeType);
            if (ext != null) {
                encoded = encoded + "." + ext;
            }
        }
        return encoded;
    }
}
