/*
 * Servlet filter that, once the options report the server as expired, answers requests with HTTP
 * 412 and a message decrypted from a stored byte array. Requests whose path info is
 * "/connectiontest" are checked first and always pass through. Without expiry, every request
 * continues down the chain unchanged.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.common.utils.crypto.StringDecryptor;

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

public class ExpirationFilter implements Filter
{

    private final static Logger logger = Logger.getLogger(ExpirationFilter.class.getName());

    /**
     * Encrypted error text for the 412 response, decrypted by StringDecryptor on each rejected
     * request.
     */
    private static final byte[] expiredMessageData = new byte[]
            { 36, -55, 73, -21, 89, 2, 39, -117, -89, -92, -50, -55, 69, 104, -38, -29, -76, -35, 82, 71, -82,
                    5, -109, 122, -12, -96, -116, 78, 78, 88, 43, -120, -54, 64, -114, -69, -44, -12, 16, 88, -81,
                    127, -40, 34, -37, -86, 48, 55 };

    @Override
    public void init(FilterConfig filterConfig) throws ServletException
    {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
                         FilterChain chain) throws IOException, ServletException
    {
        String pathInfo = ((HttpServletRequest) request).getPathInfo();
        // This check comes before the expiry test, so this path stays reachable after expiry.
        if (pathInfo.equals("/connectiontest")) {
            chain.doFilter(request, response);
            return;
        }

        if (Main.getInstance().getOptions().getHasExpired()) {
            // If decryption throws, the empty message is kept and the 412 is still sent, so the
            // request is refused either way.
            String msg = "";
            try {
                msg = StringDecryptor.decrypt(expiredMessageData);
            } catch (Exception e) {
            }
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_PRECONDITION_FAILED, msg);
            return;
        }

        chain.doFilter(request, response);
    }

    @Override
    public void destroy()
    {
    }

}
