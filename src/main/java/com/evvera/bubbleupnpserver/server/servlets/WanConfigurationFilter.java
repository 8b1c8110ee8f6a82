/*
 * Servlet filter guarding the configuration UI: it passes every request when WAN configuration is
 * allowed, and otherwise passes only addresses Options does not classify as remote. Remote
 * requests are then refused with 403.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.Options;

import java.io.IOException;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

public class WanConfigurationFilter implements Filter
{

    private final static Logger logger = Logger.getLogger(WanConfigurationFilter.class.getName());

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException
    {
		Options options = Main.getInstance().getOptions();
		
		// Unlike RemoteAccessFilter, the option is tested before the address, so enabling it skips
		// the address check entirely.
		if (options.getAllowWANConfigurationUI()) {
			chain.doFilter(request, response);
			return;
		}
		
		String remoteAddr = request.getRemoteAddr();
		// Local clients always reach the configuration UI.
		if (!options.isRemoteIPAddress(remoteAddr)) {
			chain.doFilter(request, response);
			return;
		}

        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_FORBIDDEN, "WAN configuration is not allowed");
		return;
    }

    @Override
    public void destroy()
    {
    }

}
