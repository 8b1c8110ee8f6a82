/*
 * Renders the transcoding stream counters as a small HTML status page. It only reads the counters
 * that TranscodeStreamServlet's stream exchanges update, and the page reloads itself so the
 * figures stay current.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Logger;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class StreamStatsServlet extends HttpServlet {

    private static final Logger LOGGER = Logger.getLogger(StreamStatsServlet.class.getName());

    @Override
    public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {

        PrintWriter writer = response.getWriter();
        TranscodeStreamServlet.StreamCounters counters = TranscodeStreamServlet.getCounters();

        // The no-argument SimpleDateFormat uses the default locale's short date and time pattern,
        // so how the start time is shown depends on the host locale.
        SimpleDateFormat sdf = new SimpleDateFormat();
        String body = String.format("Server started on: %s<p>active audio streams: %d<br>active video streams: %d<p>total audio streams: %d<br>total video streams: %d<p>complete total audio streams: %d<br>complete total video streams: %d",
                sdf.format(new Date(counters.startTime)),
                counters.activeAudioStreams,
                counters.activeVideoStreams,
                counters.totalAudioStreams,
                counters.totalVideoStreams,
                counters.completedAudioStreams,
                counters.completedVideoStreams
        );
        // The meta refresh makes the browser request this page again every 5 seconds.
        writer.print("<html><head><meta http-equiv=\"refresh\" content=\"5\"></head><body>" + body + "</body></html>");
    }
}
