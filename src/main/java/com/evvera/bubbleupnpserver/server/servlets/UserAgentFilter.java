/*
 * Servlet filter that forwards a request only when its User-Agent header contains the string given
 * at construction. Any other request, including one without the header, is refused with 403 before
 * reaching the servlet.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class UserAgentFilter implements Filter
{

    private final static Logger logger = Logger.getLogger(UserAgentFilter.class.getName());

    /**
     * Substring expected in the header, fixed per filter instance when the filter is built.
     */
    String userAgent;

    public UserAgentFilter(String userAgent) {
        this.userAgent = userAgent;
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException
    {
        HttpServletRequest hrequest = (HttpServletRequest) request;
        String hdrUserAgent =  hrequest.getHeader("User-Agent");
        // contains is a case-sensitive substring test, so any header embedding the string passes,
        // wherever it appears.
        if (hdrUserAgent != null && hdrUserAgent.contains(userAgent)) {
            chain.doFilter(request, response);
        } else {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "Remote access is not allowed");
            return;
        }
    }

    @Override
    public void destroy()
    {
    }

}
