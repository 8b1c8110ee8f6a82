package com.evvera.bubbleupnpserver.server;

import java.net.URL;

import org.jupnp.UpnpService;
import org.jupnp.model.action.ActionInvocation;
import org.jupnp.model.message.StreamRequestMessage;
import org.jupnp.model.message.StreamResponseMessage;
import org.jupnp.model.message.control.IncomingActionResponseMessage;
import org.jupnp.model.profile.RemoteClientInfo;
import org.jupnp.protocol.ProtocolFactoryImpl;
import org.jupnp.protocol.sync.ReceivingAction;
import org.jupnp.protocol.sync.SendingAction;
import org.jupnp.transport.RouterException;

/**
 * jUPnP's protocols with the two hooks of the modified Cling the program was written for: the
 * client of an action this server receives stays known on the thread that runs it, and an action
 * this server sends passes its result through the interceptor registered for it.
 */
public class ServerProtocolFactory extends ProtocolFactoryImpl {
    private static final ThreadLocal<RemoteClientInfo> receivingClient = new ThreadLocal<RemoteClientInfo>();

    public ServerProtocolFactory(UpnpService upnpService) {
        super(upnpService);
    }

    /**
     * The user agent of the client whose action this thread runs, or null.
     */
    public static String getUserAgent() {
        RemoteClientInfo client = receivingClient.get();
        return client == null ? null : client.getRequestUserAgent();
    }

    /**
     * The address of the client whose action this thread runs, or null. An action the web
     * server's proxy (/dev) passes on names its client in X-Forwarded-For.
     */
    public static String getRemoteAddr() {
        RemoteClientInfo client = receivingClient.get();
        if (client != null && client.getRequestHeaders().getFirstHeader("X-Forwarded-For") != null)
            return client.getRequestHeaders().getFirstHeader("X-Forwarded-For");
        return client == null || client.getRemoteAddress() == null ? null : client.getRemoteAddress().getHostAddress();
    }

    /**
     * True when the action this thread runs was sent by an Xbox 360.
     */
    public static boolean isXbox360Action() {
        String userAgent = getUserAgent();
        return userAgent != null && userAgent.startsWith("Xbox/");
    }

    @Override
    protected ReceivingAction createReceivingAction(StreamRequestMessage message) {
        return new ReceivingAction(getUpnpService(), message) {
            @Override
            protected StreamResponseMessage executeSync() throws RouterException {
                receivingClient.set(getRemoteClientInfo());
                try {
                    return super.executeSync();
                } finally {
                    receivingClient.remove();
                }
            }
        };
    }

    @Override
    public SendingAction createSendingAction(final ActionInvocation actionInvocation, URL controlURL) {
        return new SendingAction(getUpnpService(), actionInvocation, controlURL) {
            @Override
            protected IncomingActionResponseMessage executeSync() throws RouterException {
                IncomingActionResponseMessage response = super.executeSync();
                StreamUrlInterceptor interceptor = StreamUrlInterceptor.forAction(actionInvocation.getAction());
                if (interceptor != null && actionInvocation.getFailure() == null)
                    interceptor.intercept(actionInvocation);
                return response;
            }
        };
    }
}
