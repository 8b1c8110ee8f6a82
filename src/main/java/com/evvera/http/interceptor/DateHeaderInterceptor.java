package com.evvera.http.interceptor;

import com.evvera.org.apache.http.HttpResponse;
import com.evvera.org.apache.http.HttpResponseInterceptor;

/**
 * Adds a Date header to final (status 200 or higher) responses that lack one; 1xx responses and
 * existing Date headers are left untouched.
 */
public class DateHeaderInterceptor implements HttpResponseInterceptor {

    private final static HttpDateGenerator dateFormatter = new HttpDateGenerator();

    public void process(final HttpResponse response, final HttpContext context) {
        if (response == null) {
            throw new IllegalArgumentException("HTTP response may not be null.");
        }

        final int status = response.getStatusLine().getStatusCode();
        if (status >= 200 && !response.containsHeader("Date")) {
            response.setHeader("Date", dateFormatter.getCurrentDate());
        }
    }


}
