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

import org.fourthline.cling.bridge.BridgeUpnpService;
import org.fourthline.cling.bridge.Constants;
import org.fourthline.cling.bridge.link.Endpoint;

/**
 * The bridge's own credentials check in front of its resources: when the bridge is configured
 * with credentials, a request must carry them in the bridge's header. The user's login is not checked here: the /res context asks non-LAN clients for it.
 */
public class ResourceAuthFilter implements Filter
{

    private final static Logger logger = Logger.getLogger(ResourceAuthFilter.class.getName());

    private String credentials;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
        credentials = ((BridgeUpnpService) filterConfig.getServletContext().getAttribute(Constants.ATTR_UPNP_SERVICE)).getConfiguration().getCredentials();
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException
    {
        if (credentials == null || credentials.equals(((HttpServletRequest) request).getHeader(Endpoint.HEADER_AUTH))) {
            chain.doFilter(request, response);
            return;
        }

        logger.info("bridge credentials missing or wrong from " + request.getRemoteAddr());
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN);
    }

    @Override
    public void destroy()
    {
    }

}
