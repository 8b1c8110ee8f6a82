/*
 * Asks the protocol factory for a synchronous receiving protocol for the request's method and URI,
 * and passes the request down the chain when there is none or it gives no answer. Otherwise
 * headers and body are copied in, the protocol's status, headers and body are written out, and
 * responseSent is called last.
 */
package org.fourthline.cling.bridge.gateway;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.fourthline.cling.bridge.Constants;
import org.jupnp.UpnpService;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpRequest;
import org.jupnp.protocol.ProtocolCreationException;
import org.jupnp.protocol.ReceivingSync;

/**
 * Stand-in for Cling's bridge module: the filter in front of the REST gateway.
 * <p>
 * A request that a protocol of the UPnP stack answers (descriptor, control or event message of a
 * device of the registry under the bridge's paths) is answered by it; any other goes on to the
 * REST resources.
 */
public class GatewayFilter implements Filter {

    protected UpnpService upnpService;

    public void init(FilterConfig filterConfig) {
        upnpService = (UpnpService) filterConfig.getServletContext().getAttribute(Constants.ATTR_UPNP_SERVICE);
    }

    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        StreamRequestMessage message = new StreamRequestMessage(UpnpRequest.Method.getByHttpName(request.getMethod()), URI.create(request.getRequestURI()));
        ReceivingSync protocol = null;
        if (message.getOperation().getMethod() != UpnpRequest.Method.UNKNOWN) {
            try {
                protocol = upnpService.getProtocolFactory().createReceivingSync(message);
            } catch (ProtocolCreationException e) {
                // not a message of the stack
            }
        }
        if (protocol == null) {
            chain.doFilter(request, response);
            return;
        }

        for (Enumeration<String> names = request.getHeaderNames(); names.hasMoreElements();) {
            String name = names.nextElement();
            message.getHeaders().add(name, request.getHeader(name));
        }
        byte[] body = request.getInputStream().readAllBytes();
        if (body.length > 0)
            message.setBodyCharacters(body);

        protocol.run();
        StreamResponseMessage answer = protocol.getOutputMessage();
        if (answer == null) {
            chain.doFilter(request, response);
            return;
        }

        response.setStatus(answer.getOperation().getStatusCode());
        for (Map.Entry<String, List<String>> header : answer.getHeaders().entrySet()) {
            for (String value : header.getValue())
                response.addHeader(header.getKey(), value);
        }
        if (answer.hasBody()) {
            response.getOutputStream().write(answer.getBodyType() == UpnpMessage.BodyType.STRING
                    ? answer.getBodyString().getBytes(StandardCharsets.UTF_8) : answer.getBodyBytes());
        }
        protocol.responseSent(answer);
    }

    public void destroy() {
    }
}
