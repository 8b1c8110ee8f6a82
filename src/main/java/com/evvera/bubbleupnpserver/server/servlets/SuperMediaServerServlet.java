/*
 * Proxies requests for the bridge's Super Media Server device to the jupnp stream server that
 * actually hosts it. service first checks that the device exists and that at least one stream
 * server is active, then puts both on the request as attributes. getProxyUri reads those
 * attributes back to map the incoming path onto a URL on that stream server. If getProxyUri runs
 * without service having set them, it fails with an exception that is rethrown as
 * MalformedURLException.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import com.evvera.bubbleupnpserver.server.Main;
import com.evvera.bubbleupnpserver.server.mediaserver.MediaServerDevice;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.util.List;
import java.util.logging.Logger;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.http.HttpURI;
import org.jupnp.model.Namespace;
import org.jupnp.model.NetworkAddress;
import org.jupnp.transport.RouterException;
import org.jupnp.util.URIUtil;

public class SuperMediaServerServlet extends ProxyStreamServlet {

    public SuperMediaServerServlet(String contextPath) {
        super(contextPath);
    }

    private static final Logger LOGGER = Logger.getLogger(SuperMediaServerServlet.class.getName());

    @Override
    protected HttpURI getProxyUri(HttpServletRequest request, String scheme, String serverName, int serverPort, String pathInContext) throws MalformedURLException {
        // requestPath, from makeContextPath, is the form compared against the device's namespace
        // path and the form forwarded as the target path.
        String requestPath = Main.getInstance().getOptions().makeContextPath(pathInContext);

        MediaServerDevice device = (MediaServerDevice) request.getAttribute("server");
        try {
            Namespace namespace = Main.getInstance().getUpnpService().getConfiguration().getNamespace();
            URI location;
            // The description document is remapped to the descriptor path that jupnp assigns to
            // the local device. Any other path must already lie under that device's namespace path
            // and is forwarded unchanged; anything outside it is refused.
            if (pathInContext.equals("/SuperMediaServer/DeviceDescription.xml")) {
                location = namespace.getDescriptorPath(device.getLocalDevice());
            } else if (requestPath.startsWith(namespace.getPath(device.getLocalDevice()).toString())) {
                location = new URI(requestPath);
            } else {
                String errorMsg = "invalid path: " + pathInContext;
                LOGGER.warning(errorMsg);
                throw new MalformedURLException(errorMsg);
            }
            NetworkAddress proxyNetwork = (NetworkAddress) request.getAttribute("activeStreamer");
            // Only the path of location is kept; host and port come from the stream server picked
            // in service.
            URI proxyTarget = URIUtil.createAbsoluteURL(proxyNetwork.getAddress(), proxyNetwork.getPort(), location).toURI();
            LOGGER.info(String.format("proxy URL: %s => %s", pathInContext, proxyTarget));

            return new HttpURI(proxyTarget);
        } catch (Exception e) {
            throw new MalformedURLException(e.getMessage());
        }
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletResponse response = (HttpServletResponse) res;
        MediaServerDevice server = Main.getInstance().getBridge().getSuperMediaServer();

        if (server == null) {
            String errorMsg = "Super Media Server is not runnning";
            LOGGER.warning(errorMsg);
            response.sendError(HttpServletResponse.SC_NOT_FOUND, errorMsg);
            return;
        }

        List<NetworkAddress> activeStreamServers;
        try {
            // A router failure aborts the request as a ServletException, while an empty list is
            // answered with 412 below.
            activeStreamServers = Main.getInstance().getUpnpService().getRouter().getActiveStreamServers(null);
        } catch (RouterException e) {
            throw new ServletException(e);
        }
        if (activeStreamServers.size() == 0) {
            String errorMsg = "No active streamer";
            LOGGER.warning(errorMsg);
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, errorMsg);
            return;
        }

        req.setAttribute("server", server);
        // When several stream servers are active, only the first in the router's list is used.
        // getProxyUri reads both attributes, so they must be set before super.service runs.
        req.setAttribute("activeStreamer", activeStreamServers.get(0));

        super.service(req, res);
    }
}
