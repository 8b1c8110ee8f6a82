/*
 * Turns a crash report into one JSON object and uploads it over HTTP, failing with
 * ReportSenderException. Each field becomes a JSON member named through the optional mapping. The
 * body is sent as UTF-8 with Basic authentication when a login is set, and any answer status of
 * 300 or above counts as a failure.
 */
package com.evvera.jacra;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends a crash report to the report server. With PUT the report goes to url/REPORT_ID, the
 * document id the server stores it under.
 */
public class HttpSender {
    /**
     * Milliseconds: 5 s to connect, 20 s to wait for each read of the answer.
     */
    private static final int CONNECT_TIMEOUT = 5000;
    private static final int READ_TIMEOUT = 20000;

    public enum Method {
        PUT
    }

    public enum Type {
        JSON
    }

    private final Method method;
    private final String url;
    private final String login;
    private final String password;
    private final Map<ReportField, String> mapping;

    /**
     * mapping renames fields in the sent report; null sends each under its own name.
     */
    public HttpSender(Method method, Type type, String url, String login, String password, Map<ReportField, String> mapping) {
        this.method = method;
        this.url = url;
        this.login = login;
        this.password = password;
        this.mapping = mapping;
    }

    public void send(CrashReportData report) throws ReportSenderException {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<ReportField, String> entry : report.entrySet()) {
                // A field missing from the mapping keeps its enum name; with STACK_TRACE mapped to
                // "stack", that field is sent as "stack" and REPORT_ID stays "REPORT_ID".
                String name = mapping == null ? null : mapping.get(entry.getKey());
                json.put(name == null ? entry.getKey().name() : name, entry.getValue());
            }
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);

            HttpURLConnection connection = (HttpURLConnection) new URL(url + "/" + report.get(ReportField.REPORT_ID)).openConnection();
            try {
                connection.setConnectTimeout(CONNECT_TIMEOUT);
                connection.setReadTimeout(READ_TIMEOUT);
                connection.setRequestMethod(method.name());
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                if (login != null) {
                    String credentials = login + ":" + password;
                    connection.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8)));
                }
                // The body length is known up front, so it is streamed with a fixed Content-Length
                // instead of being buffered by the connection.
                connection.setFixedLengthStreamingMode(body.length);
                OutputStream os = connection.getOutputStream();
                os.write(body);
                os.close();

                // Reading the status waits for the server's answer; 201 passes, while 302 or 404
                // are turned into the IOException wrapped below.
                int status = connection.getResponseCode();
                if (status >= 300) {
                    throw new IOException(String.format("report server answered %d", status));
                }
            } finally {
                // Runs whether writing the body or the status check failed, so the connection is
                // released in every case.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            throw new ReportSenderException("cannot send report to " + url, e);
        }
    }
}
