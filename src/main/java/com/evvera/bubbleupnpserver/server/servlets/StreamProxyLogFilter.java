/*
 * Logs each request before passing it down the chain unchanged: one info record with method, path,
 * remote address and then one line per header.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.Enumeration;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Logs the headers of stream requests. The response goes on unwrapped.
 */
public class StreamProxyLogFilter implements Filter {
    private static final Logger log = Logger.getLogger(StreamProxyLogFilter.class.getName());

    public void init(FilterConfig filterConfig) {
    }

    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        // getRequestURI has no query string, so queries do not appear in the log.
        StringBuilder sb = new StringBuilder(String.format("%s %s from %s", httpRequest.getMethod(), httpRequest.getRequestURI(), httpRequest.getRemoteAddr()));
        Enumeration<?> names = httpRequest.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            // getHeader gives only the first value, so a repeated header shows one value.
            sb.append(String.format("\n%s: %s", name, httpRequest.getHeader(name)));
        }
        log.info(sb.toString());
        chain.doFilter(request, response);
    }

    public void destroy() {
    }
}
