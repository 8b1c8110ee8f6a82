/*
 * Serves the stored ffprobe JSON for a media URL sent as a hex-encoded, encrypted url parameter.
 * It converts the hex to bytes, decrypts them, accepts only http or https URLs and probes through
 * MediaProbe.probeCached, so repeated requests reuse one probe. A missing parameter, an invalid
 * URL or a result without an ffprobe body each get a 404.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.crypto.StringDecryptor;
import com.evvera.upnp.media.MediaInfo;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.jupnp.util.io.HexBin;

public class ProbeResultServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(ProbeResultServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws InterruptedIOException, UnsupportedEncodingException, MalformedURLException, IOException {
        String encodedUrl = req.getParameter("url");
        if (encodedUrl == null) {
            ServletUtils.sendNotFound(resp, "missing parameter");
            return;
        }
        String url = StringDecryptor.decrypt(HexBin.stringToBytes(encodedUrl));
        if (!isHttpUrl(url)) {
            ServletUtils.sendNotFound(resp, "invalid url");
            return;
        }

        MediaInfo probeResult = MediaProbe.probeCached(url);

        // Sends a 404 rather than an empty body when the result holds no ffprobe JSON.
        if (probeResult.getFfprobeBody() == null) {
            resp.sendError(HttpServletResponse.SC_NOT_FOUND, "empty ffprobe body");
            return;
        }

        resp.setCharacterEncoding("UTF-8");
        resp.getWriter().write(probeResult.getFfprobeBody());
    }

    /**
     * True only for a non-null URL that parses and whose scheme is http or https in any case.
     */
    private static boolean isHttpUrl(String url) {
        if (url == null)
            return false;
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
