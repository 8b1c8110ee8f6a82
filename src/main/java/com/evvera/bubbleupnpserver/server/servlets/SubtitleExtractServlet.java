/*
 * Extracts every subtitle stream of a media URL as SRT and returns them as a zip. The url
 * parameter is decoded with UrlCodec and must be http or https. The stored probe result lists the
 * subtitle streams, and one ffmpeg command writes each of them to its own temporary file. Zip
 * entries are named by stream index, and the temporary files are deleted on every path.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.common.utils.ZipUtils;
import com.evvera.upnp.media.MediaInfo;
import com.evvera.upnp.media.MediaProbeResult;
import com.evvera.upnp.media.UrlCodec;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.UnsupportedEncodingException;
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

import org.apache.commons.io.FileUtils;

public class SubtitleExtractServlet extends HttpServlet {
	private static final Logger logger = Logger.getLogger(SubtitleExtractServlet.class.getName());

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws FileNotFoundException, InterruptedIOException, UnsupportedEncodingException, MalformedURLException, IOException {
		String encryptedUrl = req.getParameter("url");
		if (encryptedUrl == null) {
			ServletUtils.sendNotFound(resp, "missing parameter");
			return;
		}
		String url = UrlCodec.decode(encryptedUrl);
		if (!isHttpUrl(url)) {
			ServletUtils.sendNotFound(resp, "invalid url");
			return;
		}

		List<String> args = new ArrayList<String>();
		// -y lets ffmpeg overwrite the empty files that createTempFile has already made; without
		// it ffmpeg would ask before overwriting.
		args.addAll(Arrays.asList("ffmpeg", "-y", "-i", url));

		MediaInfo probeResult = MediaProbe.probeCached(url);
		List<File> outputFiles = new ArrayList<File>();
		List<String> outputEntries = new ArrayList<String>();

		try {
			// Example: streams 2 and 5 add -map 0:2 with the first file and -map 0:5 with the
			// second, and the zip entries are "2" and "5".
			for (MediaProbeResult mediaProbeResult : probeResult.getSubtitleStreams()) {
				// The file is added to outputFiles at once, so the finally block deletes it even
				// if a later step throws.
				File outputFile = File.createTempFile("bubblesubtitle", null);
				outputFiles.add(outputFile);
				outputEntries.add(String.valueOf(mediaProbeResult.index));
				args.addAll(Arrays.asList(
						"-map", String.format(Locale.ROOT, "0:%d", mediaProbeResult.index),
						"-c:0", "srt",
						"-f", "srt",
						outputFile.getPath()));
			}

			logger.info("extracting subtitles from: " + url);
			if (!MediaProbe.runFfmpeg(args, resp.getOutputStream())) {
				ServletUtils.sendServerError(resp, "ffmpeg failed");
				return;
			}

			resp.setContentType("application/octet-stream"); // zip type
			// The zip size is not known before zipping, and closing the connection marks the end
			// of the body.
			resp.setContentLength(-1);
			resp.setHeader("Connection", "close");
			ZipUtils.zipFiles(resp.getOutputStream(), outputFiles, outputEntries);
		} finally {
			for (File outputFile : outputFiles) {
				FileUtils.deleteQuietly(outputFile);
			}
		}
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
