package org.fourthline.cling.bridge.link;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in for Cling's bridge module: a linked peer bridge, reached at its callback URL.
 */
public class Endpoint {
    /**
     * The header that carries the credentials a peer asked for when it linked.
     */
    public static final String HEADER_AUTH = "X-CLING-BRIDGE-AUTH";

    private final String id;
    private final URL callback;
    private final String credentials;

    /**
     * @param credentials what the peer expects in each request sent to it, null for nothing
     */
    public Endpoint(String id, URL callback, String credentials) {
        this.id = id;
        this.callback = callback;
        this.credentials = credentials;
    }

    public String getId() {
        return id;
    }

    public URL getCallback() {
        return callback;
    }

    /**
     * A URL of the peer: its callback followed by the path.
     */
    public URL url(String path) throws IOException {
        String base = callback.toString();
        return new URL(base.endsWith("/") ? base.substring(0, base.length() - 1) + path : base + path);
    }

    /**
     * Opens a request to the peer, with the credentials it asked for.
     */
    public HttpURLConnection open(String method, URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(60000);
        if (credentials != null)
            connection.setRequestProperty(HEADER_AUTH, credentials);
        return connection;
    }

    /**
     * Sends the body, if any, and returns the status of the answer; its text is appended to
     * answer when one is given.
     */
    public static int send(HttpURLConnection connection, String contentType, String body, StringBuilder answer) throws IOException {
        try {
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body.getBytes(StandardCharsets.UTF_8));
                }
            }
            int status = connection.getResponseCode();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                in.transferTo(bytes);
                in.close();
                if (answer != null)
                    answer.append(bytes.toString(StandardCharsets.UTF_8));
            }
            return status;
        } finally {
            connection.disconnect();
        }
    }
}
