/*
 * Turns each StreamRequestMessage into an Apache HttpClient request that carries the operation's
 * own method name. It copies every header, adds a User-Agent from the configuration when the
 * message has none, and encodes a string body in its content-type charset or in UTF-8. The
 * callable then runs the request on one pooled client and rebuilds status, headers and body into a
 * StreamResponseMessage. A message without a URI yields no request, and stop shuts the shared pool
 * down.
 */
package org.fourthline.cling.transport.impl.apache;

import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.UpnpHeaders;
import org.jupnp.model.message.UpnpMessage;
import org.jupnp.model.message.UpnpResponse;
import org.jupnp.model.message.header.UpnpHeader;
import org.jupnp.transport.spi.AbstractStreamClient;

/**
 * Stand-in for the modified Cling's HTTP stream client, on Apache HttpClient 4.2: sends the UPnP
 * stack's requests (GET, POST, SUBSCRIBE, UNSUBSCRIBE, NOTIFY) with the configured timeouts.
 */
public class StreamClientImpl extends AbstractStreamClient<StreamClientConfigurationImpl, StreamClientImpl.UpnpRequest> {
    private final StreamClientConfigurationImpl configuration;
    private final DefaultHttpClient httpClient;

    /**
     * A request of any of the UPnP stack's methods, with a body when it has one.
     */
    static class UpnpRequest extends HttpEntityEnclosingRequestBase {
        private final String method;

        UpnpRequest(String method, URI uri) {
            this.method = method;
            setURI(uri);
        }

        @Override
        public String getMethod() {
            return method;
        }
    }

    public StreamClientImpl(StreamClientConfigurationImpl configuration) {
        this.configuration = configuration;
        HttpParams params = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(params, configuration.getTimeoutSeconds() * 1000);
        HttpConnectionParams.setSoTimeout(params, configuration.getTimeoutSeconds() * 1000);
        ThreadSafeClientConnManager connectionManager = new ThreadSafeClientConnManager();
        connectionManager.setMaxTotal(20);
        connectionManager.setDefaultMaxPerRoute(5);
        httpClient = new DefaultHttpClient(connectionManager, params);
    }

    @Override
    public StreamClientConfigurationImpl getConfiguration() {
        return configuration;
    }

    @Override
    protected UpnpRequest createRequest(StreamRequestMessage requestMessage) {
        URI uri = requestMessage.getOperation().getURI();
        if (uri == null) {
            return null;
        }
        UpnpRequest request = new UpnpRequest(requestMessage.getOperation().getHttpMethodName(), uri);
        if (!requestMessage.getHeaders().containsKey(UpnpHeader.Type.USER_AGENT)) {
            request.setHeader("User-Agent", configuration.getUserAgentValue(requestMessage.getUdaMajorVersion(), requestMessage.getUdaMinorVersion()));
        }
        for (Map.Entry<String, List<String>> header : requestMessage.getHeaders().entrySet()) {
            for (String value : header.getValue()) {
                request.addHeader(header.getKey(), value);
            }
        }
        if (requestMessage.hasBody()) {
            if (requestMessage.getBodyType() == UpnpMessage.BodyType.STRING) {
                String charset = requestMessage.getContentTypeCharset();
                request.setEntity(new ByteArrayEntity(requestMessage.getBodyString().getBytes(Charset.forName(charset != null ? charset : "UTF-8"))));
            } else {
                request.setEntity(new ByteArrayEntity(requestMessage.getBodyBytes()));
            }
        }
        return request;
    }

    @Override
    protected Callable<StreamResponseMessage> createCallable(StreamRequestMessage requestMessage, final UpnpRequest request) {
        return () -> {
            HttpResponse httpResponse = httpClient.execute(request);
            StreamResponseMessage responseMessage = new StreamResponseMessage(
                    new UpnpResponse(httpResponse.getStatusLine().getStatusCode(), httpResponse.getStatusLine().getReasonPhrase()));
            UpnpHeaders headers = new UpnpHeaders();
            for (Header header : httpResponse.getAllHeaders()) {
                headers.add(header.getName(), header.getValue());
            }
            responseMessage.setHeaders(headers);
            if (httpResponse.getEntity() != null) {
                byte[] body = EntityUtils.toByteArray(httpResponse.getEntity());
                if (body != null && body.length > 0) {
                    if (responseMessage.isContentTypeMissingOrText())
                        responseMessage.setBodyCharacters(body);
                    else
                        responseMessage.setBody(UpnpMessage.BodyType.BYTES, body);
                }
            }
            return responseMessage;
        };
    }

    @Override
    protected void abort(UpnpRequest request) {
        request.abort();
    }

    @Override
    protected boolean logExecutionException(Throwable t) {
        return false;
    }

    @Override
    public void stop() {
        httpClient.getConnectionManager().shutdown();
    }
}
