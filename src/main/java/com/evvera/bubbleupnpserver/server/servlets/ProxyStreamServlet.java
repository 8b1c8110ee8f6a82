package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.net.MalformedURLException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.servlets.ProxyServlet;

/**
 * Proxies a request of the web server to the URI its subclass maps it to.
 */
public class ProxyStreamServlet extends ProxyServlet {
    protected final String contextPath;

    public ProxyStreamServlet(String contextPath) {
        this.contextPath = contextPath;
    }

    /**
     * The target of a request; pathInContext is its path without the web context prefix, query
     * included.
     */
    protected HttpURI getProxyUri(HttpServletRequest request, String scheme, String serverName, int serverPort, String pathInContext) throws MalformedURLException {
        return proxyHttpURI(scheme, serverName, serverPort, pathInContext);
    }

    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String uri) throws MalformedURLException {
        String pathInContext = contextPath.equals("/") ? uri : uri.substring(contextPath.length());
        return getProxyUri(request, request.getScheme(), request.getServerName(), request.getServerPort(), pathInContext);
    }

    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        super.service(req, res);
    }

    protected HttpExchange createExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        return new ProxyExchange(request, response, continuation);
    }

    /**
     * The exchange with the target of one proxied request.
     */
    public class ProxyExchange extends HttpExchange {
        protected final HttpServletRequest request;
        protected final HttpServletResponse response;
        protected final Continuation continuation;

        public ProxyExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
            this.request = request;
            this.response = response;
            this.continuation = continuation;
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) {
        }

        @Override
        protected void onResponseContent(Buffer content) {
        }

        @Override
        protected void onResponseComplete() {
        }

        @Override
        protected void onException(Throwable x) {
        }
    }
}
