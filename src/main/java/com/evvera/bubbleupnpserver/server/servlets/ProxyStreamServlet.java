/*
 * Forwards a request of the web server to another HTTP target without holding a thread while it
 * waits. service maps the request URI to a target through proxyHttpURI and the getProxyUri hook.
 * It copies method, version, headers and body into an exchange, suspends the request, then sends
 * the exchange on the base's HTTP client. ProxyExchange's callbacks copy status, headers and body
 * into the response and complete the continuation. If the continuation expires first, the request
 * comes back to service and is answered with 504.
 */
package com.evvera.bubbleupnpserver.server.servlets;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Enumeration;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.eclipse.jetty.client.HttpExchange;
import org.eclipse.jetty.continuation.Continuation;
import org.eclipse.jetty.continuation.ContinuationSupport;
import org.eclipse.jetty.http.HttpURI;
import org.eclipse.jetty.io.Buffer;
import org.eclipse.jetty.io.EofException;
import org.eclipse.jetty.servlets.ProxyServlet;

/**
 * Proxies a request of the web server to the URI its subclass maps it to.
 */
public class ProxyStreamServlet extends ProxyServlet {
    /**
     * The prefix cut from each request URI before mapping; "/" cuts nothing.
     */
    protected final String contextPath;

    public ProxyStreamServlet(String contextPath) {
        this.contextPath = contextPath;
    }

    /**
     * The target of a request; pathInContext is its path without the web context prefix, query
     * included.
     */
    protected HttpURI getProxyUri(HttpServletRequest request, String scheme, String serverName, int serverPort, String pathInContext) throws MalformedURLException {
        // By default the target keeps the request's own scheme, host and port; subclasses override
        // this to choose another target.
        return proxyHttpURI(scheme, serverName, serverPort, pathInContext);
    }

    @Override
    protected HttpURI proxyHttpURI(HttpServletRequest request, String uri) throws MalformedURLException {
        // The URI must begin with the context path. With "/bridge" and "/bridge/dev/x?a=1",
        // pathInContext is "/dev/x?a=1". A root context keeps the whole URI, since cutting one
        // character would drop the leading slash.
        String pathInContext = contextPath.equals("/") ? uri : uri.substring(contextPath.length());
        return getProxyUri(request, request.getScheme(), request.getServerName(), request.getServerPort(), pathInContext);
    }

    /**
     * Sends the request on to its target through the exchange the subclass creates; the request
     * stays suspended until the exchange ends.
     */
    @Override
    public void service(ServletRequest req, ServletResponse res) throws ServletException, IOException {
        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        Continuation continuation = ContinuationSupport.getContinuation(request);
        // The exchange only ever calls complete(), which does not dispatch the request again, so a
        // non-initial pass can only come from the continuation's timeout.
        if (!continuation.isInitial()) {
            // the suspended request timed out
            response.sendError(HttpServletResponse.SC_GATEWAY_TIMEOUT);
            return;
        }

        // getRequestURI carries no query string, so it is appended here for the target.
        String uri = request.getRequestURI();
        if (request.getQueryString() != null)
            uri += "?" + request.getQueryString();
        HttpURI url = proxyHttpURI(request, uri);

        HttpExchange exchange = createExchange(request, response, continuation);
        exchange.setMethod(request.getMethod());
        exchange.setURL(url.toString());
        exchange.setVersion(request.getProtocol());

        // the HTTP client sets the Host header of the target
        Enumeration<?> names = request.getHeaderNames();
        while (names.hasMoreElements()) {
            String name = (String) names.nextElement();
            String lowerName = name.toLowerCase(Locale.ROOT);
            // The base's set of headers not to forward is looked up in lower case, so names are
            // lowered first. Every value of a repeated header is copied.
            if (_DontProxyHeaders.contains(lowerName) || lowerName.equals("host"))
                continue;
            Enumeration<?> values = request.getHeaders(name);
            while (values.hasMoreElements())
                exchange.addRequestHeader(name, (String) values.nextElement());
        }
        // An incoming X-Forwarded-For is passed on as it is, so the first client's address
        // survives a chain of proxies. ServerProtocolFactory and StreamUrlInterceptor read this
        // header to tell which client an action is for.
        if (request.getHeader("X-Forwarded-For") == null)
            exchange.addRequestHeader("X-Forwarded-For", request.getRemoteAddr());
        // A body is forwarded only when the request declares a content type or a positive length.
        if (request.getContentType() != null || request.getContentLength() > 0)
            exchange.setRequestContentSource(request.getInputStream());

        long timeout = Math.max(_client.getTimeout(), exchange.getTimeout());
        // The larger of the two timeouts is used; a zero stays zero, which means the continuation
        // never expires. Otherwise one second is added, so 30000 ms becomes 31000 and the exchange
        // expires before the continuation does.
        continuation.setTimeout(timeout == 0 ? 0 : timeout + 1000);
        // The request is suspended before sending, because callbacks can run as soon as the
        // exchange is sent, and complete() ends only a suspended continuation.
        continuation.suspend(response);
        _client.send(exchange);
    }

    /**
     * Subclasses return their own exchange here to change how the target's response is handled.
     */
    protected HttpExchange createExchange(HttpServletRequest request, HttpServletResponse response, Continuation continuation) {
        return new ProxyExchange(request, response, continuation);
    }

    /**
     * The exchange with the target of one proxied request: it copies the target's response to
     * the client's.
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

        /**
         * Each ending callback calls this, and the continuation may already be complete or
         * expired, so it is completed only while still suspended.
         */
        private void complete() {
            if (continuation.isSuspended())
                continuation.complete();
        }

        @Override
        protected void onResponseStatus(Buffer version, int status, Buffer reason) {
            response.setStatus(status);
        }

        @Override
        protected void onResponseHeader(Buffer name, Buffer value) {
            // Response headers pass the same filter as request headers, and addHeader keeps
            // repeated ones.
            if (!_DontProxyHeaders.contains(name.toString().toLowerCase(Locale.ROOT)))
                response.addHeader(name.toString(), value.toString());
        }

        @Override
        protected void onResponseContent(Buffer content) {
            try {
                // Content is written as each buffer arrives, so the body is streamed rather than
                // collected first.
                content.writeTo(response.getOutputStream());
            } catch (IOException e) {
                // the client went away: the connection ends the exchange through onException
                throw ServletUtils.<RuntimeException>rethrow(e);
            }
        }

        @Override
        protected void onResponseComplete() {
            complete();
        }

        @Override
        protected void onConnectionFailed(Throwable x) {
            handleOnConnectionFailed(x, request, response);
            complete();
        }

        @Override
        protected void onException(Throwable x) {
            // An EofException means the client connection has closed, so no error handling runs
            // and only the continuation is ended.
            if (!(x instanceof EofException))
                handleOnException(x, request, response);
            complete();
        }

        @Override
        protected void onExpire() {
            handleOnExpire(request, response);
            complete();
        }
    }
}
