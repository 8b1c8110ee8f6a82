/*
 * A response interceptor adds a Date header with the current HTTP-formatted date. It acts on
 * responses with status 200 or above that lack one. Informational 1xx responses and responses that
 * already carry a Date are left unchanged.
 */
package com.evvera.http.interceptor;

import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpDateGenerator;

public class DateHeaderInterceptor implements HttpResponseInterceptor {

    /**
     * One static generator is shared by all calls.
     */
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
