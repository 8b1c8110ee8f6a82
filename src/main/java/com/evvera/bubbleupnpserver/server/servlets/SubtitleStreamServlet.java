/*
 * Streams one subtitle stream of a media URL to the client as SRT. The url parameter is decoded
 * with UrlCodec and must be http or https, and index picks the input stream. ffmpeg writes to its
 * stdout, which runFfmpeg copies straight into the response. A missing parameter or an invalid URL
 * gets a 404.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.NetworkUtils;
import com.evvera.upnp.media.UrlCodec;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SubtitleStreamServlet extends HttpServlet {
    private static final Logger logger = Logger.getLogger(SubtitleStreamServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String encryptedUrl = req.getParameter("url");
        // When this is null, the request is rejected below as missing a parameter.
        Integer streamIndex = NetworkUtils.parseIntSafe(req.getParameter("index"));
        if (encryptedUrl == null || streamIndex == null) {
            ServletUtils.sendNotFound(resp, "missing parameter");
            return;
        }
        String url = UrlCodec.decode(encryptedUrl);
        if (!isHttpUrl(url)) {
            ServletUtils.sendNotFound(resp, "invalid url");
            return;
        }

        List<String> args = new ArrayList<>();
        // Example: index=3 maps input stream 0:3, converts it to SRT and writes it to "-", which
        // is ffmpeg's stdout.
        args.addAll(Arrays.asList("ffmpeg", "-i", url,
                "-map", String.format(Locale.ROOT, "0:%d", streamIndex),
                "-c:0", "srt",
                "-f", "srt", "-"));

        logger.info("extracting subtitles from: " + url);
        MediaProbe.runFfmpeg(args, resp.getOutputStream());
    }

    /**
     * True when url parses and its scheme is http or https in any case.
     */
    private static boolean isHttpUrl(String url) {
        try {
            String protocol = new URL(url).getProtocol();
            return "http".equalsIgnoreCase(protocol) || "https".equalsIgnoreCase(protocol);
        } catch (MalformedURLException e) {
            return false;
        }
    }
}
