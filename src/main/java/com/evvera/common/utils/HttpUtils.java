/*
 * Helpers over Apache HttpClient 4 that build a pooled client, download a URL into a file, and
 * read selected response headers. All header helpers funnel into fetchHeaders, which sends one
 * request, copies the first value of each requested header into a map keyed by the caller's name,
 * and aborts the request afterwards. downloadTo likewise aborts in a finally block, so each call
 * releases its request whatever the outcome.
 */
package com.evvera.common.utils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.jupnp.util.io.IO;

public class HttpUtils {
    private static final Logger log = Logger.getLogger(HttpUtils.class.getName());

    public static DefaultHttpClient createClient(HttpParams params) {
        // A thread-safe connection manager lets the returned client be shared across threads.
        ThreadSafeClientConnManager clientConnectionManager = new ThreadSafeClientConnManager();
        // The 10 s connect and read timeouts apply only when no params are given; supplied params
        // are used as they are.
        if (params == null) {
            params = new BasicHttpParams();
            HttpConnectionParams.setConnectionTimeout(params, 10000);
            HttpConnectionParams.setSoTimeout(params, 10000);
        }
        return new DefaultHttpClient(clientConnectionManager, params);
    }

    public static boolean download(HttpClient client, File to, URI from) {
        HttpGet httpGet = new HttpGet(from);
        return downloadTo(client, httpGet, to);
    }

    public static boolean downloadTo(HttpClient client, HttpGet httpGet, File to) {
        OutputStream outputStream = null;
        try {
            HttpResponse response = client.execute(httpGet);
            int status = response.getStatusLine().getStatusCode();
            // Any status other than 200 is a failure, including 206 partial content; no file is
            // opened in that case.
            if (status != 200) {
                log.warning(String.format("error while fetching %s: code=%d", httpGet.getURI(), status));
                httpGet.abort();
                return false;
            }
            HttpEntity entity = response.getEntity();
            // Returns false before the file is opened, so the target file is not touched on this
            // path.
            if (entity == null) {
                log.warning(String.format("error while fetching %s: null repsonse entity", httpGet.getURI()));
                return false;
            }
            outputStream = new FileOutputStream(to);
            IO.copy(entity.getContent(), outputStream);
        } catch (Throwable e) {
            log.warning(String.format("error while fetching %s: %s", httpGet.getURI(), e));
            IOUtils.closeQuietly(outputStream);
            outputStream = null;
            FileUtils.deleteQuietly(to);
            return false;
        } finally {
            IOUtils.closeQuietly(outputStream);
            httpGet.abort();
        }
        return true;
    }

    public static Long getContentLength(HttpClient client, String url) {
        return getContentLength(client, url, 0);
    }

    public static String getContentType(HttpClient client, String url) {
        return getContentType(client, url, 0);
    }

    public static String getContentType(HttpClient client, String url, int timeoutMillis) {
        return getHeader(client, url, "Content-Type", timeoutMillis);
    }

    public static Long getContentLength(HttpClient client, String url, int timeoutMillis) {
        return NetworkUtils.parseLongSafe(getHeader(client, url, "Content-Length", timeoutMillis));
    }

    public static String getHeader(HttpClient client, String url, String header, int timeoutMillis) {
        // The map is keyed by the name passed in, so the result is null when the server sent no
        // such header.
        return getHeaders(client, url, Arrays.asList(header), timeoutMillis).get(header);
    }

    public static boolean supportsRanges(HttpClient client, String url, int timeoutMillis) {
        // Content-Length "1024" with no Accept-Ranges gives true. Accept-Ranges "none", a missing
        // Content-Length, or a null or negative parsed length gives false.
        Map<String, String> headers = getHeaders(client, url, Arrays.asList("Content-Length", "Accept-Ranges"), timeoutMillis);
        String strContentLength = headers.get("Content-Length");
        if (strContentLength != null) {
            Long contentLength = NetworkUtils.parseLongSafe(strContentLength);
            if (contentLength == null || contentLength < 0) {
                return false;
            }
            return !"none".equals(headers.get("Accept-Ranges"));
        }
        return false;
    }

    public static Map<String, String> getHeaders(HttpClient client, String url, List<String> headers, int timeoutMillis) {
        // Method 0 sends GET; fetchHeaders uses HEAD for any other value. Because the request is
        // aborted afterwards, the GET body is not read here.
        return fetchHeaders(client, 0, url, headers, timeoutMillis);
    }

    public static Map<String, String> fetchHeaders(HttpClient client, int method, String url, List<String> headers, int timeoutMillis) {
        HttpRequestBase request = null;
        try {
            try {
                if (method == 0) {
                    request = new HttpGet(url);
                } else {
                    request = new HttpHead(url);
                }
                configureTimeouts(request, timeoutMillis);
                HttpResponse response = client.execute(request);
                Map<String, String> result = new HashMap<>();
                // Only the first occurrence of each header is kept; absent headers are left out of
                // the map rather than mapped to null.
                for (String header : headers) {
                    Header firstHeader = response.getFirstHeader(header);
                    if (firstHeader != null) {
                        result.put(header, firstHeader.getValue());
                    }
                }
                return result;
            } catch (IOException e) {
                log.warning(String.format("failed to get headers: %s: %s", url, e));
                // The IOException reaches the caller unchanged though undeclared, while other
                // exceptions pass through without this log line. Either way the finally block
                // aborts the request.
                throw sneakyThrow(e);
            }
        } finally {
            if (request != null) {
                request.abort();
            }
        }
    }

    public static void configureTimeouts(HttpRequestBase request, int timeoutMillis) {
        // A zero or negative timeout leaves the request's params as they were.
        if (timeoutMillis > 0) {
            BasicHttpParams params = new BasicHttpParams();
            request.setParams(params);
            HttpConnectionParams.setConnectionTimeout(params, timeoutMillis);
            HttpConnectionParams.setSoTimeout(params, timeoutMillis);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so no ClassCastException occurs and the original
        // exception object is thrown; callers write "throw sneakyThrow(e)" only to satisfy the
        // compiler's return analysis.
        throw (T) thrown;
    }
}
